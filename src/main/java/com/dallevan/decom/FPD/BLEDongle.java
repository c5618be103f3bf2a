/*
 * Serialises requests to a BLE dongle through a CommandSender, keeping one slot for a command
 * waiting to go and one for the command awaiting its reply. The call order is issue, then execute,
 * then response or timeout. issue stores the command and asks the sender to schedule a send.
 * execute moves it into flight and writes its request bytes. A reply is parsed by the in-flight
 * command and reported to its callback. While paused, a finished response is held back and
 * delivered by unpause; if none arrived, unpause asks the sender to resume.
 */
package com.dallevan.decom.FPD;

public class BLEDongle implements Dongle {
    private Command issuedCommand = null;
    private DongleCallback issuedCallback = null;
    private Command currentCommand = null;
    private DongleCallback currentCallback = null;
    private boolean isPaused = false;
    private Response pausedResponse = null;

    public interface CommandSender {
        void issueCommand();
        void resumeCommand();
        void sendBytes(byte[] bytes);
    }
    final private CommandSender sender;

    public BLEDongle(CommandSender sender) {
        this.sender = sender;
    }

    @Override
    public void issue(Command command, DongleCallback callback) {
        // Only one command can wait: issuing again before execute replaces the earlier command and
        // callback.
        issuedCommand = command;
        issuedCallback = callback;
        sender.issueCommand();
    }

    @Override
    public boolean execute() {
        // Sends nothing while a command is still in flight; the false return tells the caller
        // nothing was sent.
        if (currentCommand == null && issuedCommand != null) {
            currentCommand = issuedCommand;
            currentCallback = issuedCallback;
            issuedCommand = null;
            issuedCallback = null;
            byte[] bytes = currentCommand.getRequest().getBytes();
            sender.sendBytes(bytes);
            return true;
        }
        return false;
    }

    @Override
    public void timeout() {
        if (currentCommand != null) {
            // A timeout during a pause is ignored, so the command stays in flight and can still
            // complete after unpause.
            if (!isPaused) {
                currentCallback.failure(currentCommand);
                currentCommand = null;
            }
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

    private void finishResponse(Response response) {
        if (currentCallback != null) {
            currentCallback.success(response);
        }
    }

    @Override
    public void unpause() {
        if (isPaused) {
            isPaused = false;
            // A reply that arrived during the pause is delivered now. Without one, the sender is
            // asked to resume the interrupted command.
            if (pausedResponse != null) {
                Response response = pausedResponse;
                pausedResponse = null;
                finishResponse(response);
            } else {
                sender.resumeCommand();
            }
        }
    }

    @Override
    public void response(byte[] packet) {
        Response response;
        try {
            // With no command in flight this call throws, and the catch below reports nothing. A
            // parse failure is reported as failure of the command and clears it.
            response = currentCommand.processResponse(packet);
        } catch (Exception e) {
            if (currentCommand != null) {
                if (currentCallback != null) {
                    currentCallback.failure(currentCommand);
                }
            }
            currentCommand = null;
            return;
        }
        // Cleared before the callback runs, so the callback can issue and execute the next
        // command.
        currentCommand = null;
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
}
