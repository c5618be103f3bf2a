/*
 * Tests DLCommands against an Observer that records progress, issued commands and the downloaded
 * rows. The first test builds a data logger's setup frame from a start time, duration and
 * interval, then feeds back the tool's echo, once wrong and once right. The second test answers
 * the read commands for a psychrometer's header, identity and data frames. It then has DLFile
 * write the rows DLCommands handed the observer to a CSV file, whose whole contents are compared.
 */
package com.dallevan.decom.fp.FPD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dallevan.decom.fp.DataLogging.CSVList.DLFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** A data logger's setup frame and its answer; a psychrometer's downloaded log as a CSV file. */
@RunWith(RobolectricTestRunner.class)
public class DLCommandsTest {

    /** The tool's side as DLCommands sees it: what it asks for and what it hands over. */
    private static final class Observer implements OTAObserver {
        /**
         * Filled by DLCommands through the callbacks: commands counts issueCommand calls, progress
         * keeps each (progress, total) pair in order, and csv and indicator hold the last
         * generateCSV arguments.
         */
        int commands;
        final List<int[]> progress = new ArrayList<>();
        List<String[]> csv;
        String indicator;

        @Override public void issueCommand() {
            commands++;
        }

        @Override public void updateProgress(int progress, int total) {
            this.progress.add(new int[] {progress, total});
        }

        @Override public void disconnectTool() {
        }

        @Override public void sendBytes(byte[] b) {
        }

        @Override public void generateCSV(List<String[]> data, String path) {
            // Copied into a new list so the checks see the rows as they were when handed over.
            csv = new ArrayList<>(data);
            indicator = path;
        }
    }

    /** A 20-byte answer with the given bytes from index 2 on. */
    private static byte[] answer(int... from2) {
        // Byte 0 is 0x25 and byte 1 the length, 20; unset bytes stay 0, and passing more than 18
        // values would run past the frame.
        byte[] frame = new byte[20];
        frame[0] = 0x25;
        frame[1] = 20;
        for (int i = 0; i < from2.length; i++) frame[2 + i] = (byte) from2[i];
        return frame;
    }

    @Test
    public void setupFrameForGivenTimesAndTheToolsEcho() throws Exception {
        Observer observer = new Observer();
        DLCommands commands = new DLCommands(observer);
        // starts 5 Jan 2024 08:30:59, every 300 s for 65 minutes (60 + one interval)
        commands.setInitialSetupValues("240105083059", 65, 300, 1);
        // The clock time in the frame must fall between these two readings of the clock, taken in
        // the same yyMMddHHmmss form.
        String before = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        byte[] setup = commands.nextCommand();
        String after = new SimpleDateFormat("yyMMddHHmmss").format(new Date());

        assertEquals(20, setup.length);
        assertArrayEquals(new byte[] {0x26, 0x00}, Arrays.copyOfRange(setup, 0, 2));
        // Bytes 2-7 carry the time as BCD, so printing each as two hex digits gives its decimal
        // digits: 0x24 prints as "24".
        String now = String.format("%02X%02X%02X%02X%02X%02X", setup[2], setup[3], setup[4], setup[5], setup[6], setup[7]);
        assertTrue(now, now.compareTo(before) >= 0 && now.compareTo(after) <= 0);
        // The start 24-01-05 08:30:59 as BCD, then the interval 300 as 0x012C and the duration 65
        // as 0x0041, each high byte first.
        assertArrayEquals(new byte[] {0x24, 0x01, 0x05, 0x08, 0x30, 0x59, 0x01, 0x2C, 0x00, 0x41}, Arrays.copyOfRange(setup, 8, 18));
        // The checksum is the unsigned sum of bytes 0-17, with its high byte in byte 18 and its
        // low byte in byte 19.
        int sum = 0;
        for (int i = 0; i < 18; i++) sum += setup[i] & 0xFF;
        assertEquals(sum, (setup[18] & 0xFF) << 8 | (setup[19] & 0xFF));

        // a wrong echo of the sum's low byte is an error; the right one ends the setup
        byte[] echo = setup.clone();
        echo[19]++;
        commands.processResponse(echo);
        assertEquals(DLCommands.STATUS_ERROR, commands.getStatus());
        // Put back to STATUS_START so the right echo is taken as a fresh answer to the setup.
        commands.setStatus(DLCommands.STATUS_START);
        commands.processResponse(setup.clone());
        assertEquals(DLCommands.STATUS_DONE, commands.getStatus());
        assertArrayEquals(new int[] {1, 1}, observer.progress.get(0));
        // Two issueCommand calls across the two responses, with progress first reported as 1 of 1.
        assertEquals(2, observer.commands);
    }

    @Test
    public void psychrometerLogBecomesItsCsv() throws Exception {
        Observer observer = new Observer();
        DLCommands commands = new DLCommands(observer);
        commands.setInitialValues(-1, 1);
        commands.setProductCode("BH");
        // Read command for address 0; its last byte is 0x24 + 0x08 + address, so 0x2C here and
        // 0x2D for address 1.
        assertArrayEquals(new byte[] {0x24, 0x08, 0, 0, 0, 0, 0, 0x2C}, commands.nextCommand());
        // header: start 24/01/05 08:30:00, 300 s interval, 65 minutes, 10 values (two rows of five)
        commands.processResponse(answer(0x24, 0x01, 0x05, 0x08, 0x30, 0x00, 5, 0x01, 0x2C, 0x00, 0x41, 0, 0, 0, 0, 10));
        assertArrayEquals(new byte[] {0x24, 0x08, 0, 0, 1, 0, 0, 0x2D}, commands.nextCommand());
        // serial 00567890, "BH", blue
        commands.processResponse(answer(0x00, 0x56, 0x78, 0x90, 0, 0, 'B', 'H', 1));
        // rows of dry bulb, humidity, wet bulb, dew point (tenths) and enthalpy (hundredths), low byte first
        int[][] rows = {{0xF0, 0x02, 0xE5, 0x01, 0x6D, 0x02, 0x1F, 0x02, 0xFA, 0x0A},
                {0xF2, 0x02, 0xE1, 0x01, 0x6C, 0x02, 0x1D, 0x02, 0xF0, 0x0A}, {}};
        // Addresses 2-4 carry the rows. For example, the first row's 0xF0 0x02 is 0x02F0 = 752, a
        // dry bulb of 75.2. Its 0xFA 0x0A is 2810, an enthalpy of 28.10, shown as 28.1. The empty
        // third row answers address 4 with its address alone, since all ten values are already in.
        for (int address = 2; address <= 4; address++) {
            assertArrayEquals(new byte[] {0x24, 0x08, 0, 0, (byte) address, 0, 0, (byte) (0x2C + address)}, commands.nextCommand());
            // Each answer starts with its address, followed by the row's bytes.
            int[] frame = new int[1 + rows[address - 2].length];
            frame[0] = address;
            System.arraycopy(rows[address - 2], 0, frame, 1, rows[address - 2].length);
            commands.processResponse(answer(frame));
        }
        // Done after the last data address, with progress ending at 4 of 4 and the rows handed
        // over with indicator "1".
        assertEquals(DLCommands.STATUS_DONE, commands.getStatus());
        assertArrayEquals(new int[] {4, 4}, observer.progress.get(observer.progress.size() - 1));
        assertEquals("1", observer.indicator);

        Context context = RuntimeEnvironment.getApplication();
        MeasurementCalculations calculations = new MeasurementCalculations();
        // Fahrenheit and BTU are set so the file's columns come out in °F and Btu.
        calculations.updateUserUnits("temperature", "F");
        calculations.updateUserUnits("capacity", "BTU");
        // The serial, product code, downloaded rows and the file name under which createCSV writes
        // into the app's csvReadings folder.
        DLFile file = new DLFile(context, "00567890", "BH", observer.csv, "00567890_BH_1.csv");
        file.setCalculations(calculations);
        file.createCSV();
        // Tool ID shows the serial's last four digits, and colour flag 1 reads Blue. The 65
        // minutes appear as one hour ending at 09:30, five minutes less, and the rows are 5
        // minutes apart from the header's start.
        assertEquals("Start date,01/05/2024,,Tool ID,7890\n"
                + "Start time,08:30:00 AM\n"
                + "End date,01/05/2024,,Red/Blue,Blue\n"
                + "End time,09:30:00 AM\n"
                + "Duration,1 hour\n"
                + "Interval,5 min\n"
                + "\n"
                + "Time,Dry bulb(°F),Humidity%,Wet bulb(°F),Dew point(°F),Enthalpy(Btu)\n"
                + "08:30:00 AM,75.2,48.50%,62.1,54.3,28.1\n"
                + "08:35:00 AM,75.4,48.10%,62.0,54.1,28.0\n",
                new String(Files.readAllBytes(new File(context.getFilesDir(), "csvReadings/00567890_BH_1.csv").toPath())));
    }
}
