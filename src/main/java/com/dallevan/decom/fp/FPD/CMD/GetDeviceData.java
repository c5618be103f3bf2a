/*
 * Builds the 0x20/0x0F request for one data record of one time channel and wraps the reply without
 * parsing it. The three mock factories each make a four-byte frame with no payload and attach a
 * prepared SDP2Data, SMAN4Data or SCData object in a public field, so callers read the record from
 * the mock's field rather than from bytes.
 */
package com.dallevan.decom.fp.FPD.CMD;

import com.dallevan.decom.fp.FPD.Command;
import com.dallevan.decom.fp.FPD.DEV.SCData;
import com.dallevan.decom.fp.FPD.DEV.SDP2Data;
import com.dallevan.decom.fp.FPD.DEV.SMAN4Data;
import com.dallevan.decom.fp.FPD.InvalidResponseException;
import com.dallevan.decom.fp.FPD.Request;
import com.dallevan.decom.fp.FPD.TimeChannel;

public class GetDeviceData implements Command {
    /**
     * Kept only for getIndex and getTimeChannel; the request bytes are fixed in the constructor,
     * so changing these fields later does not change what is sent.
     */
    protected int index;
    protected TimeChannel timeChannel;
    protected Request request;

    public GetDeviceData(TimeChannel timeChannel, int index) {
        this.index = index;
        this.timeChannel = timeChannel;
        // Payload is the channel id plus one, then the index, each narrowed to a byte: channel id
        // 0 and index 3 give {1, 3}, while an index of 300 would wrap to 44.
        this.request = new Request((byte) 0x20, (byte) 0x0F,
                new byte[] {(byte) (timeChannel.getId() + 1), (byte) index});
    }

    public Response processResponse(byte[] responseBytes) throws Exception {
        return new Response(this, responseBytes);
    }

    public Response getMockSDP2Response(SDP2Data sdp2Data) throws InvalidResponseException {
        return new MockSDP2Response(this, sdp2Data);
    }

    public Response getMockSMAN4Response(SMAN4Data smanData) throws InvalidResponseException {
        return new MockSMAN4Response(this, smanData);
    }

    public Response getMockSCResponse(SCData data) throws InvalidResponseException {
        return new MockSCResponse(this, data);
    }

    public int getIndex() {
        return index;
    }

    public Request getRequest() { return this.request; }

    public TimeChannel getTimeChannel() { return this.timeChannel; }

    /**
     * Adds nothing to the base class, which alone handles the bytes; it exists so the mock types
     * below can extend it and be returned as Response.
     */
    public class Response extends com.dallevan.decom.fp.FPD.Response {
        public Response(Command command, byte[] responseBytes) throws InvalidResponseException {
            super(command, responseBytes);
        }
    }

    public class MockSDP2Response extends Response {
        public SDP2Data data;

        public MockSDP2Response(Command command, SDP2Data sdp2Data) throws InvalidResponseException {
            // The frame holds only size, type and code, taken from the request of the command
            // passed in, which need not be the enclosing instance.
            super(command,
                    new byte[] {
                            (byte) 0x25, (byte) 0x04, // size
                            command.getRequest().getType(),
                            command.getRequest().getCode(),
                    });
            this.data = sdp2Data;
        }
    }

    public class MockSMAN4Response extends Response {
        public SMAN4Data data;

        public MockSMAN4Response(Command command, SMAN4Data smanData) throws InvalidResponseException {
            super(command,
                    new byte[] {
                            (byte) 0x25, (byte) 0x04, // size
                            command.getRequest().getType(),
                            command.getRequest().getCode(),
                    });
            this.data = smanData;
        }
    }

    public class MockSCResponse extends Response {
        public SCData data;

        public MockSCResponse(Command command, SCData scData) throws InvalidResponseException {
            super(command,
                    new byte[] {
                            (byte) 0x25, (byte) 0x04, // size
                            command.getRequest().getType(),
                            command.getRequest().getCode(),
                    });
            this.data = scData;
        }
    }
}
