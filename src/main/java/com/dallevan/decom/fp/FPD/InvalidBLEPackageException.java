/*
 * Checked exception whose only state is the message given to its constructor.
 */
package com.dallevan.decom.fp.FPD;

public class InvalidBLEPackageException extends Exception{
    public InvalidBLEPackageException(String errorMessage) {
        super(errorMessage);
    }
}
