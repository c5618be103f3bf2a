/*
 * Checked exception that carries only a description message.
 */
package com.dallevan.decom.FPD;

public class InvalidBLEPackageException extends Exception {
	public InvalidBLEPackageException(String description) {
		super(description);
	}
}
