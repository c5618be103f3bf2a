/*
 * Sends a fixed request (type 0x20, code 0x0d) and turns the reply into a status for each of 12
 * time channels. processResponse wraps the raw bytes in the inner Response, whose constructor
 * checks the body length and writes one status byte into each TimeChannel. getSyncedChannels then
 * collects the channels marked synced. getMockResponse builds the same Response from a zero-filled
 * frame and then swaps in the caller's channel array.
 */
package com.dallevan.decom.FPD.CMD;

import com.dallevan.decom.FPD.Command;
import com.dallevan.decom.FPD.InvalidResponseException;
import com.dallevan.decom.FPD.Request;
import com.dallevan.decom.FPD.TimeChannel;

import java.util.Stack;

public class CheckChannels implements Command {

    protected final Request request = new Request(0x20, 0x0d);

    public Request getRequest() {
        return request;
    }

    public Response processResponse(byte[] bytes) throws Exception
    {
        return new Response(this, bytes);
    }

    public Response getMockResponse(TimeChannel[] timeChannels) throws InvalidResponseException {
        // Four leading bytes followed by fifteen zeros, so the frame is long enough for the body
        // check in the Response constructor.
        Response response = new Response(this, new byte[] {
            0b00100101,
            0x04,
            this.getRequest().getType(),
            this.getRequest().getCode(),
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00
        });
        // Runs after the constructor has written statuses, so getSyncedChannels reads the caller's
        // channels instead. That array needs at least 12 entries, or getSyncedChannels throws
        // ArrayIndexOutOfBoundsException.
        response.timeChannels = timeChannels;
        return response;
    }

    public class Response extends com.dallevan.decom.FPD.Response {

        /**
         * The initializer runs after super(...) returns and before the status loop, so the array
         * is in place when statuses are written.
         */
        protected TimeChannel[] timeChannels = TimeChannel.getTimeChannelArray();

        public Response(Command command, byte[] bytes) throws InvalidResponseException
        {
            super(command, bytes);

            byte[] body = getBody();
            // 5 + 10 = 15 bytes are required because the loop reads body[3] through body[14]; for
            // example, i = 11 reads body[14].
            if (body.length < 5 + 10) {
                throw new InvalidResponseException("CheckChannels response does not have enough bytes");
            }
            for(int i = 0;i < 12;i++) {
                this.timeChannels[i].setStatus(body[3+i]);
            }
        }

        public Stack<TimeChannel> getSyncedChannels() {
            // Channels are added in index order, so pop() returns the highest-numbered synced
            // channel. The stack is empty when none are synced.
            Stack<TimeChannel> stack = new Stack<>();
            for(int i = 0;i < 12;i++) {
                if(this.timeChannels[i].getStatus() == TimeChannel.STATUS_SYNCED) {
                    stack.add(this.timeChannels[i]);
                }
            }
            return stack;
        }
    }
}
