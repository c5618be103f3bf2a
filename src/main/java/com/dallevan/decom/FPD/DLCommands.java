/*
 * Runs a byte-level command and response exchange with a connected data-logging tool in one of two
 * modes: writing a logging setup, or downloading logged readings. Callers first load parameters
 * with setInitialSetupValues or setInitialValues and set the product code. They then alternate
 * nextCommand with processResponse. The status field records which reply is expected next, and the
 * process methods move it forward and call the observer to send the next command, report progress,
 * write the CSV or disconnect. Downloaded rows collect in data, with a header row at index 0 and
 * parsed readings after it.
 */
package com.dallevan.decom.FPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//Builds and processes DataLogging commands
public class DLCommands {

    //Process modes

    public static final int DL_SETUP = 0;
    /**
     * setProcessMode maps any value other than these two to DL_SETUP.
     */
    public static final int DL_DOWNLOAD = 1;

    /**
     * nextCommand switches on these values; for STATUS_ERROR it has no case and returns a
     * one-element array holding 0.
     */
    public static final int STATUS_START = 0;
    public static final int STATUS_SAVED_SETUP = 1;
    public static final int STATUS_PRODUCT_CODE = 2;
    public static final int STATUS_DOWNLOAD = 3;
    public static final int STATUS_END_DOWNLOAD = 4;
    public static final int STATUS_DONE = 5;
    public static final int STATUS_ERROR = 500;

    private int refrigerantValue;

    private Integer interval;

    private Integer duration;

    private String startTime;

    /**
     * Counts tools finished in this session; it is reported to the observer against totalDLTools
     * and reset to 0 once the two are equal in the download path.
     */
    private Integer updatedDLTools = 0;

    private Integer totalDLTools = 0;

    /**
     * Holds the checksum bytes of the last setup command, so saveSetupsProcess can compare the
     * tool's reply against them.
     */
    private byte[] checkSum = new byte[2];

    private int status = STATUS_START;

    private int processMode = DL_SETUP;

    private List<String[]> data = new ArrayList<>();

    /**
     * Read-address counter: 0 for the start-download read, 1 for the product-code read, then
     * raised by one per download command; finishing is detected when it reaches totalPackages.
     */
    private int address = 0;

    /**
     * Derived from dataLength and the product's package size in downloadDataProcess, plus two.
     */
    private int totalPackages = 0;


    /**
     * Number of logged values, read from bytes 14 to 17 of the start-download reply; it limits how
     * many BF and BG rows are kept.
     */
    private int dataLength = 0;

    //Product code of currently connected tool
    private String productCode;

    //Callback object to do whatever is necessary when the central unit processes a command
    public OTAObserver observer;

    //Barometer indicator reported by the tool
    private String bRIndicator;

    //Barometer value read from the tool
    private float barometer = 0;

    //Object that handles refrigerant calculation
    private RefrigerantCalculation rCalculation;

    public DLCommands(OTAObserver observer) {
        this.observer = observer;
        rCalculation = new RefrigerantCalculation();
    }

    public Integer setUpdatedDLTools(Integer updated) {
        this.updatedDLTools = updated;
        return updated;
    }

    //Empties data list
    public void cleanData() {
        data.clear();
    }

    //Builds the data log setup command for a tool.
    public byte[] dataLogSetUp() {

        //getting system date time
        final String time = getFormattedTime(new java.util.Date());

        //Command to execute data log
        byte[] cmd = new byte[20];

        //Header
        cmd[0] = (byte) 0x26;

        cmd[1] = (byte) 0x00;

        //Concat system current time
        //YY MM DD HH MM SS timestamp
        byte[] timeBytes = ByteHelper.hexStringToByteArray(time);


        // Assumes six time bytes; a longer string would run into the start-time slot that follows.
        for (int i = 0; i < timeBytes.length; i++) {
            cmd[i + 2] = timeBytes[i];
        }


        //Adding parameters to the end of the string
        //Time stamp in HEX
        byte[] startTimeBytes = ByteHelper.hexStringToByteArray(startTime);
        int i = 0;
        for (i = 0; i < startTimeBytes.length; i++) {
            cmd[i + 8] = startTimeBytes[i];
        }

        //Interval
        byte[] intervalBytes = ByteHelper.intToByteArray(this.interval);
        cmd[14] = intervalBytes[1];
        cmd[15] = intervalBytes[0];

        //Duration

        byte[] durationBytes = ByteHelper.intToByteArray(this.duration);
        cmd[16] = durationBytes[1];
        cmd[17] = durationBytes[0];

        // The checksum is taken while bytes 18 and 19 are still zero, so they do not count toward
        // it.
        int sum = ByteHelper.checkSum(cmd);

        byte[] checkSum = ByteHelper.intToByteArray(sum);

        cmd[18] = checkSum[1];
        cmd[19] = checkSum[0];
        // Kept so the tool's reply can be matched: cmd[19] carries checkSum[0], and
        // saveSetupsProcess looks for the same value at index 19 of the reply.
        this.checkSum[0] = checkSum[0];
        this.checkSum[1] = checkSum[1];

        return cmd;


    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProcessMode() {
        return processMode;
    }

    public int setProcessMode(int mode) {
        if (mode == DL_SETUP || mode == DL_DOWNLOAD) {
            processMode = mode;
        } else {
            processMode = DL_SETUP;
        }
        return processMode;
    }

    /**
     * Trims the code so the switch on "BF", "BG" and "BH" matches, and clears the barometer so a
     * value read from a previous tool is not added to this one's readings.
     */
    public void setProductCode(String mProductCode) {
        if (mProductCode != null) {
            mProductCode = mProductCode.trim();
        }
        this.productCode = mProductCode;
        barometer = 0;
    }

    /**
     * Switches to download mode with status START, so the next nextCommand call sends the
     * start-download read.
     */
    public void setInitialValues(int refrigerantValue, Integer totalDLTools) {
        this.refrigerantValue = refrigerantValue;
        this.processMode = DL_DOWNLOAD;
        status = STATUS_START;
        this.totalDLTools = totalDLTools;
    }

    public void setInitialSetupValues(String startTime, Integer duration, Integer interval, Integer totalDLTools) {
        this.startTime = startTime;
        this.duration = duration;
        this.interval = interval;
        this.processMode = DL_SETUP;
        status = STATUS_START;
        this.totalDLTools = totalDLTools;
    }

    /**
     * In setup mode the status stays START here, so the setup command is repeated until
     * saveSetupsProcess moves it on. In download mode each call sends a command and advances the
     * status to the reply it expects next. At DONE it sends the end command and asks the observer
     * to disconnect.
     */
    public byte[] nextCommand() {
        byte[] command = new byte[1];
        switch (status) {
            case STATUS_START:
                if (processMode == DL_SETUP) {
                    command = dataLogSetUp();
                } else {
                    // Clearing here puts the header row at index 0, where addHeaders later looks
                    // it up.
                    data.clear();
                    command = createStartDownloadCmd();
                    status = STATUS_SAVED_SETUP;
                }
                break;
            case STATUS_SAVED_SETUP:
                command = createProductCodeCmd();
                status = STATUS_PRODUCT_CODE;
                break;
            case STATUS_PRODUCT_CODE:
                command = createDownloadCmd();
                status = STATUS_DOWNLOAD;
                break;
            case STATUS_DOWNLOAD:
                command = createDownloadCmd();
                break;
            case STATUS_DONE:
                command = createEndDownloadCmd();
                observer.disconnectTool();
                break;
        }
        return command;
    }

    /**
     * Fixed read of address 0; resetting address here makes the product-code and download reads
     * count from a known start.
     */
    public byte[] createStartDownloadCmd() {
        byte[] command = new byte[8];
        command[0] = (byte) 0x24;
        command[1] = (byte) 0x08;
        address = 0;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) address;
        command[5] = (byte) 0x00;
        command[6] = (byte) 0x00;
        command[7] = (byte) 0x2C;
        return command;
    }

    public byte[] createProductCodeCmd() {
        byte[] command = new byte[8];
        command[0] = (byte) 0x24;
        command[1] = (byte) 0x08;
        address = 1;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) address;
        command[5] = (byte) 0x00;
        command[6] = (byte) 0x00;
        command[7] = (byte) 0x2D;
        return command;
    }

    /**
     * Increments before building, so the first download after the product-code read (address 1)
     * asks for address 2. The address's low three bytes go into bytes 2 to 4, and the checksum is
     * computed while bytes 6 and 7 are still zero.
     */
    public byte[] createDownloadCmd() {
        address++;
        byte[] cmd = new byte[8];
        cmd[0] = (byte) 0x24;
        cmd[1] = (byte) 0x08;
        byte[] addressByte = ByteHelper.intToByteArray(address);
        cmd[2] = addressByte[2];
        cmd[3] = addressByte[1];
        cmd[4] = addressByte[0];
        cmd[5] = (byte) 0x00;
        byte[] checkSumBytes = ByteHelper.intToByteArray(ByteHelper.checkSum(cmd));
        cmd[6] = checkSumBytes[1];
        cmd[7] = checkSumBytes[0];
        return cmd;
    }

    public byte[] createEndDownloadCmd() {
        return new byte[]{(byte)0x25, (byte)0x06, (byte)0x42, (byte)0x4B, (byte)0x00, (byte)0xB8};
    }

    //Utilities method to process a response given by a tool
    public void processResponse(byte[] response) throws InvalidResponseException {

        switch (processMode) {
            case DL_SETUP:
                saveSetupsProcess(response);
                break;
            case DL_DOWNLOAD:
                downloadDataProcess(response);
                break;
            default:
                throw new InvalidResponseException("Process not defined");
        }


    }

    /**
     * The reply to a setup command is accepted when byte 19 matches the stored checksum byte. A
     * short reply throws inside the try and sets ERROR. Either way issueCommand runs, so
     * nextCommand then sends the end command (DONE) or a one-byte array (ERROR). A reply in any
     * other status leads to disconnect.
     */
    public void saveSetupsProcess(byte[] response) {
        if (status == STATUS_START) {
            try {
                if(response[19] == checkSum[0]) {
                    updatedDLTools++;
                    status = STATUS_DONE;
                    observer.updateProgress(updatedDLTools, totalDLTools);
                } else {
                    status = STATUS_ERROR;
                }

            } catch (Exception c) {
                status = STATUS_ERROR;
            }
            observer.issueCommand();
        } else {
            observer.disconnectTool();
        }
    }

    /**
     * productCode must already be set. With BF and 20 logged values, ceil(20 / 8) + 2 = 5
     * packages, so download replies are read for addresses 2 through 5.
     */
    public void downloadDataProcess(byte[] response) {

        if (status == STATUS_SAVED_SETUP) {
            double packsSize = productCode.equals("BH") ? 5 : 8;
            dataLength = ByteHelper.bigEndianByteArrayToInt(Arrays.copyOfRange(response, 14, 18));

            totalPackages = (int) Math.ceil((double) dataLength / packsSize) + 2;
            addHeaders(response);
            observer.issueCommand();
        } else if (status == STATUS_PRODUCT_CODE) {
            new String(Arrays.copyOfRange(response, 2, 9)).trim();

            // Fills header fields 5 and 6, which come from the product-code reply.
            addHeaders(response);
            observer.issueCommand();
        } else if (status == STATUS_DOWNLOAD) {
            switch (productCode.toUpperCase()) {
                case "BF":
                    // Each BF reply gives eight two-byte values from bytes 3 to 18. Rows are added
                    // only while the list, header included, holds at most dataLength + 1 entries,
                    // which trims extra values in the last package.
                    for (int i = 3; i < 18; i = i + 2) {
                        if (data.size() <= dataLength + 1) {
                            data.add(parseDataByTool(Arrays.copyOfRange(response, i, i + 2)));
                        }
                    }
                    break;
                case "BG":
                    for (int i = 3; i < 18; i = i + 2) {
                        if (data.size() <= dataLength) {
                            // The first BG package starts with a four-byte value, pressure plus
                            // barometer, so the pair at offset 5 is consumed by it and skipped.
                            if (address == 2 && i == 3) {
                                data.add(parseDataByTool(Arrays.copyOfRange(response, i, i + 4)));
                            } else if (address == 2 && i == 5) {
                                //These bytes were already read together with the previous value
                            } else {
                                data.add(parseDataByTool(Arrays.copyOfRange(response, i, i + 2)));
                            }

                        }
                    }
                    break;
                default:
                    // For BH, and any other code, the 16 bytes from 3 to 18 go to parseDataByTool
                    // as one row; BH uses only the first ten.
                    data.add(parseDataByTool(Arrays.copyOfRange(response, 3, 19)));
                    break;
            }

            observer.updateProgress(address, totalPackages);
            // After the last package the rows go to the observer along with the barometer
            // indicator. The list is then cleared and the barometer reset, so the next tool starts
            // clean.
            if (address == totalPackages) {
                status = STATUS_DONE;
                updatedDLTools++;
                barometer = 0;
                observer.generateCSV(data, bRIndicator);
                data.clear();
                if (updatedDLTools == totalDLTools) {
                    updatedDLTools = 0;
                }
            }

            observer.issueCommand();
        }
    }

    //Adding headers to general Datalog File
    public void addHeaders(byte[] data) {

        if (status == STATUS_SAVED_SETUP) {
            String[] headers = new String[]{

                    String.format("%02X/%02X/%02X %02X:%02X:%02X", data[2], data[3], data[4], data[5], data[6], data[7]),

                    String.valueOf(data[8]),

                    String.valueOf(Integer.parseInt(String.format("%02X%02X", data[9], data[10]), 16) / 60),

                    String.valueOf(Integer.parseInt(String.format("%02X%02X", data[11], data[12]), 16)),

                    String.valueOf(totalPackages),

                    null,

                    null,

                    String.valueOf(refrigerantValue)
            };
            this.data.add(headers);

        }

        // The product-code reply fills fields 5 and 6 of the header created at SAVED_SETUP. Field
        // 5 is four hex bytes followed by the characters from bytes 8 and 9. Field 6 is byte 10,
        // which is also kept as bRIndicator for the BG saturation step; for other codes both
        // fields stay null.
        if (status == STATUS_PRODUCT_CODE) {
            String[] headers;
            switch (productCode) {

                case "BF":
                case "BG":
                case "BH":
                    headers = this.data.get(0);

                    headers[5] = String.format("%02X%02X%02X%02X%s%s", data[2], data[3],
                            data[4], data[5], (char) data[8], (char) data[9]);

                    headers[6] = String.valueOf((int) data[10]);

                    bRIndicator = headers[6];
                    this.data.set(0, headers);
                    break;
            }

        }

    }

    /**
     * Each reading is decoded from a byte pair in swapped order (index 1, then 0) and formatted to
     * two decimals with Locale.US, so the decimal point is always a dot. Product codes other than
     * the three handled yield a null row.
     */
    public String[] parseDataByTool(byte[] hexData) {

        String[] parsedData;
        switch (productCode) {
            case "BG":
                double saturation;
                double pressure;

                parsedData = new String[2];
                pressure = (double) ByteHelper.dongleBytesToFloat(hexData[1], hexData[0]);
                if (hexData.length >= 4) {
                    // Only the four-byte first BG value carries the barometer, scaled down by ten.
                    // It is stored in the field and added to every later BG pressure until it is
                    // reset.
                    barometer = (float) (ByteHelper.dongleBytesToFloat(hexData[3], hexData[2]) / 10);
                }

                parsedData[0] = String.format(Locale.US, "%.2f", pressure);

                // Saturation is computed from the absolute pressure, gauge plus barometer. The
                // flag passed is 0 when the indicator is "1" and 1 otherwise.
                saturation = rCalculation.refigerant_psia_to_temperature(refrigerantValue, Integer.parseInt(bRIndicator) != 1 ? 1 : 0, (float) pressure + barometer);

                parsedData[1] = formatSaturation(saturation);

                break;

            case "BF":

                parsedData = new String[]{
                        String.format(Locale.US, "%.2f", ByteHelper.dongleBytesToFloat(hexData[1], hexData[0]))
                };
                break;
            case "BH":
                parsedData = new String[]{
                        String.format(Locale.US, "%.2f", ByteHelper.dongleBytesToFloat(hexData[1], hexData[0])),
                        String.format(Locale.US, "%.2f", ByteHelper.dongleBytesToFloat(hexData[3], hexData[2])),
                        String.format(Locale.US, "%.2f", ByteHelper.dongleBytesToFloat(hexData[5], hexData[4])),
                        String.format(Locale.US, "%.2f", ByteHelper.dongleBytesToFloat(hexData[7], hexData[6])),
                        String.format(Locale.US, "%.2f", (ByteHelper.dongleBytesToFloat(hexData[9], hexData[8]) / 10))
                };
                break;
            default:
                parsedData = null;
                break;
        }

        return parsedData;
    }

    public void resetValues() {
        dataLength = 0;
        totalPackages = 0;
    }


    //Get string from already generated csv file with datalog data
    public static String generateHTMLFromLoggedData(String path) {
        StringBuilder info = new StringBuilder();



        info.append("<html><table>");

        BufferedReader reader = null;
        try {
            String line = "";
            reader = new BufferedReader(new FileReader(new File(path)));
            String html_RightDelimeter = "</td><td style=\"" + "text-align: right;padding: 0px 2px 0px 2px" + "\">";
            String html_CenterDelimeter = "</td><td style=\"" + "text-align: center;padding: 0px 5px 0px 5px;font-weight:bold" + "\">";
            int count = 0;
            while ((line = reader.readLine()) != null) {



                if(count>=0 && count<=6){

                    String[] currentLine = line.split(",");

                    info.append("<tr style=\"font-size:12px;\">");

                    for (int i = 0; i < currentLine.length; i++) {

                        if (i == 0 || i == 3) {
                            info.append("<td style=\"font-weight:bold;\">");
                            info.append(currentLine[i]);
                            info.append("</td>");
                        } else {
                            info.append("<td>");
                            info.append(currentLine[i]);
                            info.append("</td>");
                        }
                    }
                    info.append("</tr>");

                    if(count==6){
                        info.append("</table><br><table border=1 style=\"border-color: gray; width: 100%;\" >");
                    }
                } else if(count==7){
                    info.append("<tr style=\"font-size:11px;\">");
                    info.append("<td style=\"");
                    info.append("text-align: center;padding: 0px 5px 0px 5px;font-weight:bold");
                    info.append("\">");
                    line = line.replace(",", html_CenterDelimeter);
                    info.append(line);
                    info.append("</td>");
                    info.append("</tr>");
                } else {
                    info.append("<tr style=\"font-size:12px;\">");
                    info.append("<td style=\"");
                    info.append("text-align: right;padding: 0px 2px 0px 2px");
                    info.append("\">");
                    line = line.replace(",", html_RightDelimeter);
                    info.append(line);
                    info.append("</td>");
                    info.append("</tr>");
                }

                count++;

            }

            info.append("</table></html>");

        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the builder is emptied, so the method returns an empty string; a
            // failure while closing returns null instead.
            info.setLength(0);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e1) {
                return null;
            }
        }

        return info.toString();
    }

    //Formats a date as yyMMddHHmmss
    public static String getFormattedTime(java.util.Date time){
        // Uses the default time zone; dataLogSetUp reads these digits as hex byte pairs.
        return new SimpleDateFormat("yyMMddHHmmss").format(time);
    }

    /**
     * Values of exactly plus or minus 20000 are shown as "OL" and "-OL"; others get one decimal,
     * for example 12.345 becomes "12.3".
     */
    public String formatSaturation(double saturation) {

        if (saturation == 20000.0) {
            return "OL";
        } else if (saturation == -20000.0) {
            return "-OL";
        }

        return String.format(Locale.US, "%.1f", saturation);
    }

    /**
     * Returns every session field to its starting state; refrigerantValue becomes -1.
     */
    public void resetDLCommandsInitialValues() {

        startTime = null;

        duration = null;

        interval = null;

        this.updatedDLTools = 0;

        this.totalDLTools = 0;

        checkSum = new byte[2];

        status = STATUS_START;

        processMode = DL_SETUP;

        data.clear();

        address = 0;

        totalPackages = 0;


        dataLength = 0;

        //Product code of currently connected tool
        productCode = null;

        refrigerantValue = -1;

        bRIndicator = null;


        barometer = 0;


    }

}
