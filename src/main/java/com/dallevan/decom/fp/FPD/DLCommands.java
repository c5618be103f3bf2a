package com.dallevan.decom.fp.FPD;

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

/**
 * status names the response expected next. nextCommand sends a command and advances status, the
 * handler reads the reply under that status, and observer.issueCommand() asks for the next
 * command. Download runs START, SAVED_SETUP, PRODUCT_CODE, DOWNLOAD, DONE; setup runs START, then
 * DONE or ERROR.
 */
public class DLCommands {

    public static final int DL_SETUP = 0;
    public static final int DL_DOWNLOAD = 1;

    private String startTime;

    public static final int STATUS_START = 0;
    public static final int STATUS_SAVED_SETUP = 1;
    public static final int STATUS_PRODUCT_CODE = 2;
    public static final int STATUS_DOWNLOAD = 3;
    public static final int STATUS_END_DOWNLOAD = 4;
    public static final int STATUS_DONE = 5;
    public static final int STATUS_ERROR = 500;
    public OTAObserver observer;

    // Current process/status that needs to be performed on a specific meter
    private int processMode = DL_SETUP;
    private int status = STATUS_START;
    private List<String[]> data = new ArrayList<>();
    private RefrigerantCalculation rCalculation;
    private int refrigerantValue;
    private String bRIndicator;
    private int dataLength = 0;
    private int address = 0;
    private int totalPackages = 0;
    private String productCode;
    private float barometer = 0;

    private Integer duration;
    private Integer interval;



    /**
     * The totalDLTools will be set before calling the process and it will contain the maximum value
     * for the data logging tools to be downloaded and saved, also we have updatedDLTools which will
     * serve as a counter to verify how many data loggers are being downloaded and updated since the same counter
     * will be used for the Save setup method, this variable will be reset to 0 when all tools
     * have been downloaded.
     */
    private Integer totalDLTools = 0;
    private Integer updatedDLTools = 0;

    /* This is the checksum for the setup program that will be sent to each Data logger.
     *  It is kept as a field so the setup response can be validated against it
     *  in saveSetupsProcess.
     * */
    private byte[] checkSum = new byte[2];

    public DLCommands(OTAObserver observer) {
        this.observer = observer;
        rCalculation = new RefrigerantCalculation();
    }

    public void cleanData() {
        data.clear();
    }

    /*** This method will Set the initial configuration to the current
     * meter that is being programmed in the data logger mode.
     * @return
     */
    public byte[] dataLogSetUp() {
        // Layout: [0] command, [2-7] current time, [8-13] start time, [14-15] interval, [16-17]
        // duration, [18-19] checksum. The time digits are read as hex pairs, so "59" becomes 0x59.
        String currentOtaTime = getFormattedTime(new Date());
        byte[] data = new byte[20];
        //This is the command for the meter that is waiting on the data logger mode
        data[0] = 0x26;

        data[1] = 0x00;

        byte[] timeBytes = ByteHelper.hexStringToByteArray(currentOtaTime);

        // Loop through all the bytes to copy it to data
        for (int i = 0; i < timeBytes.length; i++)
            data[i + 2] = timeBytes[i];

        // Loop through all the bytes to copy it to data for the start time
        byte[] startTimeBytes = ByteHelper.hexStringToByteArray(this.startTime);
        for (int i = 0; i < startTimeBytes.length; i++)
            data[i + 8] = startTimeBytes[i];

        // Unboxing throws on a null interval. Only the low 16 bits go out, high byte first: 300 =
        // 0x012C becomes 0x01, 0x2C.
        byte[] intervalBytes = ByteHelper.intToByteArray(this.interval);
        data[14] = intervalBytes[1];
        data[15] = intervalBytes[0];

        byte[] durationBytes = ByteHelper.intToByteArray(this.duration);
        // Duration goes into bytes 16 and 17 of the data logger setup command
        data[16] = durationBytes[1];
        data[17] = durationBytes[0];

        // Calculate the checksum of all the bytes in the data array
        byte[] cs = ByteHelper.intToByteArray(ByteHelper.checkSum(data));
        data[18] = cs[1];
        data[19] = cs[0];

        // checkSum[0] is the low byte, the one sent at data[19] and compared with response byte 19
        // in saveSetupsProcess.
        this.checkSum[0] = cs[0];
        this.checkSum[1] = cs[1];



        return data;
    }

    /**
     * public setter to the defined productCode
     */
    public void setProductCode(String productCode) {
        if (productCode != null)
            productCode = productCode.trim();
        this.productCode = productCode;
        barometer = 0;
    }

    /**
     * This method will define the next command to execute depending on the current status
     * of the data logging process
     */
    public byte[] nextCommand() {
        // END_DOWNLOAD, ERROR and unknown statuses return this single zero byte.
        byte[] mCommand = new byte[1];


        switch (status) {
            case STATUS_START:

                // Status is left unchanged, so another call resends the setup with a fresh time
                // and checksum.
                if (processMode == DL_SETUP) {
                    mCommand = dataLogSetUp();
                    /*
                     * The status stays at start here; it is changed once the setup
                     * response has been checked in saveSetupsProcess.
                     */
                } else {
                    data.clear();
                    mCommand = createStartDownloadCmd();
                    status = STATUS_SAVED_SETUP;
                }
                break;
            case STATUS_SAVED_SETUP:
                mCommand = createProductCodeCmd();
                status = STATUS_PRODUCT_CODE;
                break;

            case STATUS_PRODUCT_CODE:
                mCommand = createDownloadCmd();
                status = STATUS_DOWNLOAD;
                break;

            case STATUS_DOWNLOAD:
                mCommand = createDownloadCmd();
                break;

            case STATUS_END_DOWNLOAD:
                break;

            case STATUS_DONE:

                mCommand = createEndDownloadCmd();
                observer.disconnectTool();
                break;
            default:
                break;
        }
        return mCommand;
    }

    /**
     * This method will define the appropriate buffer to download the information
     * packages for the selected meter.
     */
    public byte[] createDownloadCmd() {
        byte[] buffer = new byte[8];
        // General Step for ALL the downloads on different data loggers.
        buffer[0] = 0x24;
        buffer[1] = 0x08;


        // Incremented before use: the product code command leaves address at 1, so the first
        // download asks for 2. Bytes 2-4 hold it high byte first.
        this.address++;
        byte[] addressBytes = ByteHelper.intToByteArray(address);
        buffer[2] = addressBytes[2];
        buffer[3] = addressBytes[1];
        buffer[4] = addressBytes[0];



        buffer[5] = 0;
        // Sum of bytes 0-5, with 6 and 7 still zero. Example: address 2 gives 0x24 + 0x08 + 0x02 =
        // 0x2E, so bytes 6-7 are 0x00, 0x2E.
        byte[] cs = ByteHelper.intToByteArray(ByteHelper.checkSum(buffer));
        buffer[6] = cs[1];
        buffer[7] = cs[0];

        return buffer;
    }

    /**
     * This method depending on the processMode will verify if we have to call the saveSetups method
     * or downloadData.
     */
    public void processResponse(byte[] value) throws InvalidResponseException {
        if (processMode == DL_SETUP) {
            saveSetupsProcess(value);
        } else if (processMode == DL_DOWNLOAD) {
            downloadDataProcess(value);
        } else
            throw new InvalidResponseException("Process not defined");
    }

    /**
     * This method will validate the setup response for the selected Tools or digital
     * data logger(DL), it is used while the processMode is "0".
     */
    public void saveSetupsProcess(byte[] value) {
        // A setup response outside START is dropped and the tool disconnected.
        if (this.status == STATUS_START) {
            try {
                // Compare the echoed checksum byte with the one sent in the setup
                if (value[19] == checkSum[0]) {
                    updatedDLTools++;
                    this.status = STATUS_DONE;
                    observer.updateProgress(updatedDLTools, totalDLTools);
                } else {
                    this.status = STATUS_ERROR;
                }

            } catch (Exception e) {
                this.status = STATUS_ERROR;
            }
            // Called on both outcomes. DONE then sends the end command, and ERROR sends a zero
            // byte.
            observer.issueCommand();

        } else {
            observer.disconnectTool();
        }
    }

    /**
     * This method will download the information saved on currently TOol selected, in order to
     * make this download, we will set the processMode to "1".
     */
    public void downloadDataProcess(byte[] value) {
        if (this.status == STATUS_SAVED_SETUP) {
            double divisor = 8.0;
            // Throws on a null productCode. BH packages hold 5 readings, others 8. Example:
            // dataLength 20 with divisor 8 gives ceil(2.5) + 2 = 5 packages.
            if (this.productCode.equals("BH")) {
                divisor = 5.0;
            }
            // Bytes 14-17, high byte first. A shorter response throws.
            dataLength = ByteHelper.bigEndianByteArrayToInt(Arrays.copyOfRange(value, 14, 18));
            totalPackages = (int) (Math.ceil(dataLength / divisor)) + 2; //+2 it is added to consider the first two headers

            // totalPackages is set first because addHeaders writes it into the header row.
            addHeaders(value);

            observer.issueCommand();
        } else if (this.status == STATUS_PRODUCT_CODE) {
            // Product code received on the bytes 2 to 8
            String pCode = new String(Arrays.copyOfRange(value, 2, 9));
            addHeaders(value);
            observer.issueCommand();

        } else if (this.status == STATUS_DOWNLOAD) {
                // Eight two-byte readings per package, from bytes 3-18. Adding stops once data
                // holds more than dataLength + 1 rows.
                if (productCode.equalsIgnoreCase("BF")) {

                        for (int i = 3; i < 18; i += 2)
                            if (data.size() <= (dataLength + 1))// Validation if the data doesn’t exceed the max length
                                data.add(parseDataByTool(Arrays.copyOfRange(value, i, i + 2)));

                } else if (productCode.equalsIgnoreCase("BG")) {

                        for (int i = 3; i < 18; i += 2) {
                            if (!(data.size() > dataLength)) { //Validation if the data doesn’t exceed the max length
                                // In the first data package (address 2), bytes 3-6 go in as one
                                // slice. parseDataByTool takes the reading from 3-4 and the
                                // barometer from 5-6, so the pair at 5 is skipped. The barometer
                                // is added to every later BG reading.
                                if ((this.address == 2) && i == 3) { //First measurement of this package is read together with the barometer value
                                    data.add(parseDataByTool(Arrays.copyOfRange(value, i, i + 4)));
                                } else if ((this.address == 2) && i == 5) //Skipping the barometer value
                                    continue;
                                else
                                    data.add(parseDataByTool(Arrays.copyOfRange(value, i, i + 2)));
                            }
                        }

                } else {
                        // One row of the data array per package
                        data.add(parseDataByTool(Arrays.copyOfRange(value, 3, 19)));
                }
                observer.updateProgress(this.address, totalPackages);
                // The address is equal to the number of packages to download, therefore it will be considered as the final package
                if (this.address == totalPackages) {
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

    /**
     * Add headers to the respective CSV data.
     */
    public void addHeaders(byte[] values) {
        if (status == STATUS_SAVED_SETUP) {
            // This is the first package that we are going to receive with information regarding the appropiate header for the current file that is going to generate.
            String startTime = String.format("%02X/%02X/%02X %02X:%02X:%02X", values[2], values[3], values[4], values[5], values[6], values[7]);
            String interval = String.valueOf(values[8]);

            // Bytes 9-10, high byte first, divided by 60 with truncation: 0x0E10 = 3600 gives 60.
            int minutes = Integer.parseInt(ByteHelper.getHexString(values[9], values[10]), 16) / 60;
            String duration = String.valueOf(minutes);
            String setPoint = String.valueOf(Integer.parseInt(ByteHelper.getHexString(values[11], values[12]), 16));
            String pool = String.valueOf(totalPackages);
            String refValue = String.valueOf(refrigerantValue);
            String token = null;
            String serialCode = null;

            data.add(new String[]{startTime, interval, duration, setPoint, pool, serialCode, token, refValue});
        }

        if (status == STATUS_PRODUCT_CODE) {
            switch (productCode) {
                case "BF":
                case "BG":
                case "BH":
                    // Needs the header row from the start download response. An empty data list
                    // throws here.
                    String[] header = data.get(0);

                    String serialCode = String.format("%02X%02X%02X%02X%s%s", values[2], values[3], values[4], values[5], (char) values[8], (char) values[9]);
                    bRIndicator = String.valueOf(values[10]);
                    header[5] = serialCode;
                    header[6] = bRIndicator;
                    data.set(0, header);
                    break;
                default:
                    break;
            }
        }
    }


    /*
     * This method will receive the bytes response from the run command and we need to parse the bytes
     * on different ways depending on the product code.
     * */
    public String[] parseDataByTool(byte[] values) {

        switch (productCode) {

            case "BF":

                // values[1] is the high byte, and the result is divided by 10: {0xF6, 0xFF} gives
                // -1.00. Locale.US keeps the decimal separator a dot.
                String c1 = String.format(Locale.US, "%.2f", ByteHelper.dongleBytesToFloat(values[1], values[0]));

                return new String[]{c1};
            case "BG":
                String[] vals = new String[2];
                float a = ByteHelper.dongleBytesToFloat(values[1], values[0]);

                // Only a 4-byte slice carries the barometer. The extra /10 makes it the pair's
                // value over 100.
                if (values.length >= 4)
                    barometer = ByteHelper.dongleBytesToFloat(values[3], values[2]) / 10;

                vals[0] = String.format(Locale.US, "%.2f", a);
                // Throws while bRIndicator is null, so the product code response must come first.
                // Indicator 1 selects type 0; any other value selects type 1.
                int vType = Integer.valueOf(bRIndicator) == 1 ? 0 : 1;

                double satP1 = rCalculation.refigerant_psia_to_temperature(refrigerantValue, vType, (a + barometer), false);
                vals[1] = formatSaturation(satP1);
                return vals;
            case "BH":
                String[] stringVals = new String[5];
                String c15 = String.format(Locale.US, "%.2f",  ByteHelper.dongleBytesToFloat(values[1], values[0]));
                String c2 = String.format(Locale.US, "%.2f",  ByteHelper.dongleBytesToFloat(values[3], values[2]));
                String c3 = String.format(Locale.US, "%.2f", ByteHelper.dongleBytesToFloat(values[5], values[4]));
                String c4= String.format(Locale.US, "%.2f",  ByteHelper.dongleBytesToFloat(values[7], values[6]));
                String c5 = String.format(Locale.US, "%.2f",  ByteHelper.dongleBytesToFloat(values[9], values[8]) / 10);

                stringVals[0] = c15;
                stringVals[1] = c2;
                stringVals[2] = c3;
                stringVals[3] = c4;
                stringVals[4] = c5;
                return stringVals;
        }

        return null;
    }


    /**
     * Generate a HTML table based on a CSV file.
     */
    public static String generateHTMLFromLoggedData(String path) {


        String csvSplitBy = ",";
        StringBuilder htmlBuilder = new StringBuilder();
        BufferedReader reader = null;
        htmlBuilder.append("<html>");
        htmlBuilder.append("<table>");
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(new File(path)));
            int numberOfRowsUpToToken = 6;
            int conterLines = 0;
            while ((line = reader.readLine()) != null) {
                if (conterLines >= 0 && conterLines <= numberOfRowsUpToToken) {
                    String[] result = line.split(csvSplitBy);
                    htmlBuilder.append("<tr style=\"font-size:12px;\">");
                    for (int i = 0; i < result.length; i++) {

                        if ((i == 0) || (i == 3)) {
                            htmlBuilder.append("<td style=\"font-weight:bold;\">");
                            htmlBuilder.append(result[i]);
                            htmlBuilder.append("</td>");
                        } else {
                            htmlBuilder.append("<td>");
                            htmlBuilder.append(result[i]);
                            htmlBuilder.append("</td>");
                        }
                    }
                    htmlBuilder.append("</tr>");
                    if (conterLines == numberOfRowsUpToToken) {
                        htmlBuilder.append("</table>");
                        htmlBuilder.append("<br>");
                        htmlBuilder.append("<table border=1 style=\"border-color: gray; width: 100%;\" >");
                    }

                } else if (conterLines == numberOfRowsUpToToken + 1) {
                    htmlBuilder.append("<tr style=\"font-size:11px;\">");
                    htmlBuilder.append("<td style=\"");
                    htmlBuilder.append("text-align: center;padding: 0px 5px 0px 5px;font-weight:bold");
                    htmlBuilder.append("\">");
                    htmlBuilder.append(line.replace(csvSplitBy, "</td><td style=\"text-align: center;padding: 0px 5px 0px 5px;font-weight:bold\">"));
                    htmlBuilder.append("</td>");
                    htmlBuilder.append("</tr>");
                } else {
                    htmlBuilder.append("<tr style=\"font-size:12px;\">");
                    htmlBuilder.append("<td style=\"");
                    htmlBuilder.append("text-align: right;padding: 0px 2px 0px 2px");
                    htmlBuilder.append("\">");
                    htmlBuilder.append(line.replace(csvSplitBy, "</td><td style=\"text-align: right;padding: 0px 2px 0px 2px\">"));
                    htmlBuilder.append("</td>");
                    htmlBuilder.append("</tr>");
                }
                conterLines++;

            }
            htmlBuilder.append("</table>");
            htmlBuilder.append("</html>");
        } catch (IOException e) {
            e.printStackTrace();
            // A read error yields an empty string, and a close error yields null.
            htmlBuilder.setLength(0);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return htmlBuilder.toString();
    }



    public static String getFormattedTime(Date date) {
        // Output is 12 digits in the default time zone, which dataLogSetUp packs into 6 bytes.
        SimpleDateFormat otaSDF = new SimpleDateFormat("yyMMddHHmmss");
        String formattedDate = otaSDF.format(date);
        return formattedDate;
    }

    //Validation for saturation -20000.0 means -OL and 20000.0 OL
    public String formatSaturation(double satP) {

        if (satP == -20000.0)
            return "-OL";
        else if (satP == 20000.0)
            return "OL";
        else
            return String.format(Locale.US, "%.1f", satP);

    }

    /*
     * This method will reset to the initial values the OTA process variables for
     * the next meter that is going to download the information or set the initial
     * logger tag information.
     */
    public void resetDLCommandsInitialValues() {

        this.startTime = null;
        this.duration = null;
        this.interval = null;
        this.totalDLTools = 0;
        this.updatedDLTools = 0;
        this.checkSum = new byte[2];
        this.status = STATUS_START;
        this.processMode = DL_SETUP;
        this.data.clear();
        address = 0;
        totalPackages = 0;
        dataLength = 0;
        productCode = null;
        refrigerantValue = -1;
        bRIndicator = null;
        barometer = 0;
    }

    /*
     * This method will create the usual command for finishing the download process,
     * this command can be sent to the meter only after it finished save the setups
     * for different meters or finish downloading a the information from a data
     * logging tool.
     */
    public byte[] createEndDownloadCmd() {
        // The last byte is the sum of the others: 0x25 + 0x06 + 0x42 + 0x4B = 0xB8.
        byte[] buffer = {0x25, 0x06, 0x42, 0x4B, 0x00, (byte) 0xB8};
        return buffer;
    }

    /**
     * This method will be in charge of returning the byte array with the current command
     * that needs to be sent to get the product code of the selected meter successfully.
     */
    public byte[] createProductCodeCmd() {
        // Set to 1 so the following createDownloadCmd asks for address 2. The last byte is 0x2D =
        // 0x24 + 0x08 + 0x01.
        address = 1;
        byte[] productCode = {0x24, 0x08, 0x00, 0x00, 0x01, 0x00, 0x00, (byte) 0x2D};
        return productCode;
    }

    /**
     * This method will be in charge of returning the starting command for beginning with the process
     * to download all the packages for the selected Data Logger Tool.
     */
    public byte[] createStartDownloadCmd() {
        // The last byte is 0x2C = 0x24 + 0x08, the checksum for address 0.
        address = 0;
        byte[] startDownload = {0x24, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x2C};
        return startDownload;
    }




    public int getProcessMode() {
        return this.processMode;
    }

    public int getStatus() {
        return status;
    }

    public void resetValues() {
        this.dataLength = 0;
        this.totalPackages = 0;
    }

    /*
     * This method will be used for setting the initial setup values when we want to save the
     * date from logger tool.
     */
    public void setInitialSetupValues(String startTime, Integer duration,
                                      Integer interval, Integer totalDigitalTools) {
        this.startTime = startTime;
        this.duration = duration;
        this.interval = interval;
        this.processMode = DL_SETUP;
        this.status = STATUS_START;
        this.totalDLTools = totalDigitalTools;
    }

    /**
     * Mode 1 is DL_DOWNLOAD. refrigerantValue goes into the header row and the BG saturation.
     */
    public void setInitialValues(int value, Integer totalDigitalTools) {
        refrigerantValue = value;
        this.processMode = DL_DOWNLOAD;
        this.status = STATUS_START;
        this.totalDLTools = totalDigitalTools;
    }

    /**
     * Sets the process mode; unknown values fall back to the setup mode.
     */
    public int setProcessMode(int processMode) {

        if ((processMode == DL_SETUP) || (processMode == DL_DOWNLOAD))
            this.processMode = processMode;
        else
            this.processMode = DL_SETUP;


        return this.processMode;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /*
     * This method is being used to reset the updatedDLTools standard counter
     * to continue with the next tool or next grouped of tools.
     */
    public Integer setUpdatedDLTools(Integer updatedDLTools) {
        this.updatedDLTools = updatedDLTools;
        return this.updatedDLTools;
    }
}
