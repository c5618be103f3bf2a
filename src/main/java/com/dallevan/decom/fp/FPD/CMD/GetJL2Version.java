package com.dallevan.decom.fp.FPD.CMD;

import com.dallevan.decom.fp.FPD.Command;
import com.dallevan.decom.fp.FPD.InvalidResponseException;
import com.dallevan.decom.fp.FPD.Request;

import java.util.Arrays;

public class GetJL2Version implements Command {
    protected final Request request;

    public GetJL2Version() {
        this.request = new Request((byte) 0x10, (byte) 0x03);
    }

    public Response processResponse(byte[] responseBytes) throws Exception {
        return new Response(this, responseBytes);
    }

    /**
     * 0x14 is 20, the whole array: 4 header bytes plus 16 body bytes. Both versions trim to empty
     * strings.
     */
    public Response getMockResponse() throws InvalidResponseException {
        return new Response(this,
                new byte[] {
                        (byte) 0x25, (byte) 0x14, // size
                        this.getRequest().getType(),
                        this.getRequest().getCode(),
                        (byte) 0x00, // Boot Version part 1
                        (byte) 0x00, // Boot Version part 2
                        (byte) 0x00, // Boot Version part 3
                        (byte) 0x00, // Boot Version part 4
                        (byte) 0x00, // Boot Version part 5
                        (byte) 0x00, // Boot Version part 6
                        (byte) 0x00, // Boot Version part 7
                        (byte) 0x00, // Boot Version part 8
                        (byte) 0x00, // Main Version part 1
                        (byte) 0x00, // Main Version part 2
                        (byte) 0x00, // Main Version part 3
                        (byte) 0x00, // Main Version part 4
                        (byte) 0x00, // Main Version part 5
                        (byte) 0x00, // Main Version part 6
                        (byte) 0x00, // Main Version part 7
                        (byte) 0x00, // Main Version part 8
                });
    }

    public Request getRequest() {return this.request;}

    /**
     * The body holds the boot version in its first 8 bytes and the main version in the next 8.
     */
    public class Response extends com.dallevan.decom.fp.FPD.Response {
        String bootVersion;
        String mainVersion;

        public Response(Command command, byte[] responseBytes) throws InvalidResponseException {
            super(command, responseBytes);

            byte[] body = this.getBody();
            // Both fields together span 16 bytes, so shorter bodies are rejected.
            if(body.length < 16) throw new InvalidResponseException("GetJL2Version response does not have enough bytes");

            // Bytes are decoded with the platform default charset. trim() strips NUL and space
            // padding at both ends.
            this.bootVersion = new String(Arrays.copyOfRange(body, 0, 8)).trim();
            this.mainVersion = new String(Arrays.copyOfRange(body, 8, 16)).trim();
        }

        public String getBootVersion() {
            return this.bootVersion;
        }

        public String getMainVersion() {
            return this.mainVersion;
        }
    }
}
