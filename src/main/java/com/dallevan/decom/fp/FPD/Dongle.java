/*
 * Asynchronous command interface to the dongle; issue takes a command together with the callback
 * that receives its outcome.
 */
package com.dallevan.decom.fp.FPD;

public interface Dongle {
    boolean execute();
    void response(byte[] bytes);
    void response(Response response);
    void timeout();
    void issue(Command command, DongleCallback callback);
    void cancel();
    void pause();
    void unpause();
}
