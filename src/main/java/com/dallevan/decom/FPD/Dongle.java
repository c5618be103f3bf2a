/*
 * Command transport; the loops here only call issue, pairing each command with the callback that
 * receives its outcome.
 */
package com.dallevan.decom.FPD;

public interface Dongle {
	void issue(Command command, DongleCallback callback);
	void response(Response response);
	void response(byte[] data);
	void timeout();
	boolean execute();
	void cancel();
	void pause();
	void unpause();
}
