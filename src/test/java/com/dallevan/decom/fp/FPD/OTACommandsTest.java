/*
 * Runs OTACommands through a firmware upload, answering each frame as a tool would, and checks the
 * bytes it sends. The order is a product-code query, a sync, 64-byte update frames each answered
 * by an A1 frame echoing bytes 4-7, and then an end frame; the observer counts progress and
 * disconnects. The second test shows that a wrong product code, a refused sync or a short sync
 * answer each throws InvalidResponseException and disconnects the tool. It also shows that setting
 * the product code again starts the sequence over.
 */
package com.dallevan.decom.fp.FPD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The frames of a firmware update for a given file, answered as a tool answers them. */
public class OTACommandsTest {

    /**
     * Each updateProgress call stored as (frame, total), and a count of how often the tool was
     * disconnected.
     */
    private final List<int[]> progress = new ArrayList<>();
    private int disconnects = 0;

    private final OTAObserver observer = new OTAObserver() {
        @Override
        public void issueCommand() {
        }

        @Override
        public void updateProgress(int frame, int total) {
            progress.add(new int[] {frame, total});
        }

        @Override
        public void disconnectTool() {
            disconnects++;
        }

        @Override
        public void sendBytes(byte[] b) {
        }

        @Override
        public void generateCSV(List<String[]> data, String path) {
        }
    };

    /**
     * The tool's product-code answer: '<', length 9, the query's 'E' and 0x89, the code "BX" at
     * bytes 5-6, then CR LF.
     */
    private static final byte[] PRODUCT_CODE_ANSWER = {'<', 9, 'E', (byte) 0x89, 0, 'B', 'X', 13, 10};
    /**
     * A 16-byte sync answer with status 2 at byte 4; the second test shows status 3 or a shorter
     * answer being refused.
     */
    private static final byte[] SYNC_ANSWER = {(byte) 0xA6, 0, 0x45, 0x41, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Test
    public void fileGoesOutAsProductCodeSyncUpdateFramesAndEnd() throws Exception {
        // 200 bytes: bytes 16-63 in the first frame, then 56 a frame (64-119, 120-175, 176-199)
        byte[] file = new byte[200];
        // 7 and 256 share no factor, so i * 7 + 3 differs at all 200 positions and any misplaced
        // byte is caught; byte 16, for example, is 115.
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7 + 3);
        }
        OTACommands commands = new OTACommands(observer);
        commands.setProductCode("BX");
        commands.setFileToUpload(file);

        assertArrayEquals(new byte[] {'>', 6, 'E', (byte) 0x89, 13, 10}, commands.nextCommand());
        commands.processResponse(PRODUCT_CODE_ANSWER);
        byte[] sync = commands.nextCommand();
        assertEquals((byte) 0xA4, sync[0]);
        assertEquals(1, sync[4]);
        assertEquals(1, sync[8]);
        commands.processResponse(SYNC_ANSWER);

        List<byte[]> frames = new ArrayList<>();
        // Each frame is answered at once with A1 and its own bytes 4-7, until the status turns to
        // end of update.
        while (commands.getStatus() != OTACommands.STATUS_END_UPDATE) {
            byte[] frame = commands.nextCommand();
            assertEquals(64, frame.length);
            frames.add(frame);
            commands.processResponse(new byte[] {(byte) 0xA1, 0, frame[4], frame[5], frame[6], frame[7]});
        }
        // the first frame: A0, packet 3, the file's size (low byte first) and its bytes 16-63
        byte[] first = frames.get(0);
        assertEquals((byte) 0xA0, first[0]);
        assertEquals(3, first[4]);
        assertArrayEquals(new byte[] {(byte) 200, 0, 0, 0}, Arrays.copyOfRange(first, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(file, 16, 64), Arrays.copyOfRange(first, 16, 64));
        // then packets 5, 7, ... (each answer counts one too) with 56 bytes from 8; the file
        // comes out whole, the last frame's tail and the closing frame zero
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.write(first, 16, 48);
        for (int i = 1; i < frames.size(); i++) {
            // The packet number sits in bytes 4-5, low byte first: the fifth frame, i = 4, is
            // packet 11.
            assertEquals(3 + 2 * i, frames.get(i)[4] & 0xFF | (frames.get(i)[5] & 0xFF) << 8);
            sent.write(frames.get(i), 8, 56);
        }
        // One frame of 48 file bytes, three of 56, and one all-zero frame make 272 bytes: 184 are
        // the file from byte 16 on, and the remaining 88 are zero.
        assertEquals(5, frames.size());
        byte[] data = sent.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(file, 16, 200), Arrays.copyOf(data, 184));
        assertArrayEquals(new byte[data.length - 184], Arrays.copyOfRange(data, 184, data.length));
        assertEquals(5, progress.size());
        assertArrayEquals(new int[] {5, 5}, progress.get(4));

        byte[] end = commands.nextCommand();
        assertEquals((byte) 0xAB, end[0]);
        // The end frame; answered by an A1 of zeros, it finishes the update without a disconnect.
        assertEquals((byte) 0xE9, end[4]);
        commands.processResponse(new byte[] {(byte) 0xA1, 0, 0, 0, 0, 0});
        assertEquals(OTACommands.STATUS_DONE, commands.getStatus());
        assertEquals(0, disconnects);
    }

    @Test
    public void wrongAnswersEndTheUpdate() throws Exception {
        OTACommands commands = new OTACommands(observer);
        commands.setProductCode("BX");
        commands.setFileToUpload(new byte[100]);
        commands.nextCommand();
        // another tool's product code
        byte[] other = PRODUCT_CODE_ANSWER.clone();
        // Turns "BX" into "BG", another tool's code.
        other[6] = 'G';
        assertThrows(InvalidResponseException.class, () -> commands.processResponse(other));
        assertEquals(1, disconnects);

        // Setting the product code again and asking for the next command starts over with the
        // query.
        commands.setProductCode("BX");
        commands.nextCommand();
        commands.processResponse(PRODUCT_CODE_ANSWER);
        commands.nextCommand();
        // a sync answer with another status, and one cut short
        byte[] refused = SYNC_ANSWER.clone();
        // Status 3 in place of 2.
        refused[4] = 3;
        assertThrows(InvalidResponseException.class, () -> commands.processResponse(refused));
        assertThrows(InvalidResponseException.class, () -> commands.processResponse(Arrays.copyOf(SYNC_ANSWER, 8)));
        // One disconnect for each of the three refused answers.
        assertEquals(3, disconnects);
    }
}
