/*
 * Pairs a dongle request with parsing of its reply packet.
 */
package com.dallevan.decom.FPD;

public interface Command {
    Request getRequest();
    Response processResponse(byte[] packet) throws Exception;
}
