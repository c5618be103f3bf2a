/*
 * Base for loops that hold a dongle and an enabled flag; issueDongleCommand drops commands while
 * disabled, which stops a chain in which each callback issues the next command.
 */
package com.dallevan.decom.fp.FPD;

public abstract class DongleLoop implements Runnable {
    protected final Dongle dongle;
    protected boolean enabled;

    protected DongleLoop(Dongle d) {
        enabled = true;
        dongle = d;
    }

    protected void issueDongleCommand(Command command, DongleCallback callback) {
        if (enabled)
            dongle.issue(command, callback);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
