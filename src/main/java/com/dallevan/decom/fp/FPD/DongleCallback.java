/*
 * Outcome of one issued command: success carries the response, failure the command that failed.
 */
package com.dallevan.decom.fp.FPD;

public interface DongleCallback {
    void success(Response response);
    void failure(Command command);
}
