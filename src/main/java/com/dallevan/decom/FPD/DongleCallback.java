/*
 * Outcome of one issued command: success gets the Response, failure the Command that failed.
 */
package com.dallevan.decom.FPD;

public interface DongleCallback {
	void success(Response response);
	void failure(Command command);
}
