package com.dallevan.decom.fp.FPD;

/**
 * If processResponse throws, BLEDongle calls the callback's failure instead of success.
 */
public interface Command {
    Request getRequest();

    /**
     * May throw when the response can't be processed.
     */
    Response processResponse(byte[] response) throws Exception;
}
