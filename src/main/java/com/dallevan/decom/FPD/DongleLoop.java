/*
 * Base for loops driven by dongle callbacks. issueDongleCommand forwards a command only while the
 * loop is enabled, so disabling it drops commands and stops any callback chain that relies on
 * them.
 */
package com.dallevan.decom.FPD;

public abstract class DongleLoop implements Runnable {

	protected final Dongle dongle;
	protected boolean enabled = true;

	protected DongleLoop(Dongle dongle) {
		this.dongle = dongle;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	protected void issueDongleCommand(Command command, DongleCallback callback) {
		if (enabled) {
			dongle.issue(command, callback);
		}
	}
}
