package com.dallevan.decom.fp.FPD;

/**
 * Keeps two slots: the issued command waiting for execute(), and the current command waiting for
 * its response. Only one command is in flight at a time.
 */
public class BLEDongle implements Dongle {

    public interface CommandSender {
        /**
         * Called by Dongle when a command needs to be sent.
         */
        void issueCommand();

        /**
         * Called by Dongle. Upstream needs to send these bytes to the dongle.
         */
        void sendBytes(byte[] characters);

        void resumeCommand();
    }

    private final CommandSender sender;

    public BLEDongle(CommandSender sender) {
        this.sender = sender;
    }

    @Override
    public void issue(Command cmd, DongleCallback callback) {
        // A second issue() before execute() overwrites this pair, so only the newest issued
        // command is sent.
        issuedCommand = cmd;
        issuedCallback = callback;

        sender.issueCommand();
    }

    private Command issuedCommand = null;
    private DongleCallback issuedCallback = null;

    @Override
    public boolean execute() {
        boolean ret = false;

        /**
         * Ignore request to execute unless there isn't a currently executing command
         * and there is an issuedCommand.
         */
        if (currentCommand == null && issuedCommand != null) {
            currentCommand = issuedCommand;
            currentCallback = issuedCallback;
            issuedCommand = null;
            issuedCallback = null;

            sender.sendBytes(currentCommand.getRequest().getBytes());
            ret = true;
        }
        return ret;
    }

    private Command currentCommand = null;
    private DongleCallback currentCallback = null;
    private boolean isPaused = false;
    private Response pausedResponse = null;


    /**
     * Fails and drops the pending command, unless the dongle is paused. As in response(), the
     * command is cleared before the callback runs, so a retry it issues can execute.
     */
    @Override
    public void timeout() {

        if (currentCommand != null && !isPaused) {
            Command failed = currentCommand;
            currentCommand = null;
            currentCallback.failure(failed);
        }

    }


    /**
     * Delivers the response to the current callback.
     */
    private void finishResponse(Response response) {
        if (currentCallback != null) {
            currentCallback.success(response);
        }
    }

    /**
     * Leaves the paused state: delivers a held response or resumes the pending command.
     */
    @Override
    public void unpause() {
        if (isPaused) {
            isPaused = false;

            if (pausedResponse != null) {
                Response held = pausedResponse;
                pausedResponse = null;
                finishResponse(held);
            } else {
                sender.resumeCommand();
            }
        }
    }

    @Override
    public void response(byte[] values) {
        Response response = null;
        try {
            // With no current command this throws a NullPointerException. The catch then clears
            // state without calling failure.
            response = currentCommand.processResponse(values);
        } catch (Exception e) {
            if (currentCommand != null && currentCallback != null) {
                currentCallback.failure(currentCommand);
            }
            currentCommand = null;
            return;
        }

        // Cleared before the callback runs, so a callback that calls execute() finds no command in
        // flight.
        currentCommand = null;

        // While paused, the response is held for unpause(). A second response replaces the held
        // one.
        if (isPaused) {
            pausedResponse = response;
        } else {
            finishResponse(response);
        }
    }

    @Override
    public void response(Response response) {
        currentCommand = null;
        if (isPaused) {
            pausedResponse = response;
        } else {
            finishResponse(response);
        }
    }

    @Override
    public void cancel() {
        if (issuedCommand != null) {
            issuedCommand = null;
            issuedCallback = null;
        }

        if (currentCommand != null) {
            currentCommand = null;
            currentCallback = null;
        }
    }

    @Override
    public void pause() {
        isPaused = true;
    }
}
