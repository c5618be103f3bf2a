/*
 * Builds the 0x20/0x0D request that asks for time-channel status, parses the reply into statuses
 * for twelve TimeChannel objects, and lists the ones reported as synced. processResponse wraps raw
 * bytes in the inner Response, whose constructor checks the length and copies the statuses;
 * getMockResponse sends a zero-filled frame through that parser and then swaps in a
 * caller-supplied channel array.
 */
package com.dallevan.decom.fp.FPD.CMD;

import com.dallevan.decom.fp.FPD.Command;
import com.dallevan.decom.fp.FPD.InvalidResponseException;
import com.dallevan.decom.fp.FPD.Request;
import com.dallevan.decom.fp.FPD.TimeChannel;

import java.util.Stack;

public class CheckChannels implements Command {
    protected final Request request;

    public CheckChannels() {
        this.request = new Request((byte) 0x20, (byte) 0x0D);
    }

    public Response processResponse(byte[] responseBytes) throws Exception {
        return new Response(this, responseBytes);
    }

    public Response getMockResponse(TimeChannel[] timeChannels) throws InvalidResponseException {
        Response mockResponse = new Response(this,
                new byte[] {
                (byte) 0x25, (byte) 0x04, // size
                this.getRequest().getType(),
                this.getRequest().getCode(),
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00
        });
        // Replaces the array the constructor just filled from the zero bytes, so getSyncedChannels
        // reports the statuses of the array passed in.
        mockResponse.timeChannels = timeChannels;
        return mockResponse;
    }

    public Request getRequest() {return this.request;}

    public class Response extends com.dallevan.decom.fp.FPD.Response {
        /**
         * Initialised after the superclass constructor returns but before the loop in the
         * constructor body runs, so the loop writes into this array; it must hold at least twelve
         * entries.
         */
        protected TimeChannel[] timeChannels = TimeChannel.getTimeChannelArray();

        public Response(Command command, byte[] responseBytes) throws InvalidResponseException {
            super(command, responseBytes);

            byte[] body = this.getBody();
            if(body.length < 15) throw new InvalidResponseException("CheckChannels response does not have enough bytes");

            // time channels
            for(int i = 0; i < 12; i++) {
                // Body bytes 0 to 2 are skipped: channel i takes its status from body[i + 3], so
                // channel 0 reads body[3] and channel 11 reads body[14], which is why 15 bytes are
                // required.
                timeChannels[i].setStatus(body[i + 3]);
            }
        }

        /**
         * Pushes matches in index order, so the highest-index synced channel ends up on top of the
         * stack; an empty stack means none are synced.
         */
        public Stack<TimeChannel> getSyncedChannels() {
            Stack<TimeChannel> channels = new Stack<>();
            for(int i = 0; i < 12; i++) {
                if(timeChannels[i].getStatus() == TimeChannel.STATUS_SYNCED) channels.add(timeChannels[i]);
            }
            return channels;
        }
    }
}
