/*
 * Thrown by Device.updateData; the device loops either ignore it or retry the request.
 */
package com.dallevan.decom.FPD;

public class InvalidResponseException extends Exception {
	public InvalidResponseException(String description) {
		super(description);
	}
}
