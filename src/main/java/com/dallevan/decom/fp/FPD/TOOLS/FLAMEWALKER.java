/*
 * Turns responses from one tool into named readings held in a FLAMEWALKERData, and answers queries
 * about them by name. A SIKResponse comes in through the response constructor or updateData.
 * updateData either copies named values from a mock package or decodes the byte body according to
 * the response's data set number, then records that number and the update time.
 * checkSignificantValue scales each raw byte or byte pair and passes the 0xFF and 0xFFFF markers
 * through as fixed sentinels. Every getter reads the single shared data object, and isEqualToTool
 * identifies the tool by its serial number plus product code.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.ByteHelper;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FLAMEWALKER implements SIKTool {
    /**
     * Holds every reading and identity field; all getters read it and updateData writes into it,
     * so setData replacing it replaces the whole state at once.
     */
    protected FLAMEWALKERData data;
    /**
     * Position supplied by the caller or by the response; the no-argument constructor leaves it at
     * 0.
     */
    protected int index;
    protected boolean isOTA = false;
    /**
     * Epoch milliseconds of the last updateData call or setTimeLastUpdated value; 0 until either
     * happens.
     */
    protected long lastUpdated;
    /**
     * Sentinel that the one-byte checkSignificantValue returns in place of a scaled value when the
     * byte is 0xFF.
     */
    private float nonSignificantValueFF = 255;
    /**
     * Sentinel that the two-byte checkSignificantValue returns in place of a scaled value when
     * both bytes are 0xFF.
     */
    private float nonSignificantValueFFFF = 65535;

    public FLAMEWALKER(String dongleId, int index) {
        super();
        this.data = new FLAMEWALKERData();
        try {
            // Digits, then an optional '|', then exactly two capital letters; for example
            // "12345|AB" and "12345AB" both give serial "12345" and product code "AB".
            Pattern pattern = Pattern.compile("([0-9]+)(\\|?)([A-Z]{2}?)");
            Matcher matcher = pattern.matcher(dongleId);
            // matches() needs the whole id to fit the pattern, so "12345" alone or a lowercase
            // suffix goes to the catch branch.
            if (!matcher.matches()) {
                throw new Exception("can't parse serial number");
            }
            this.data.serialNumber = matcher.group(1);
            this.data.productCode = matcher.group(3);
        }
        catch (Exception e) {
            // Fallback keeps the raw id as the serial and assumes product code "BK"; a null id
            // also ends up here, because the matcher throws and the catch takes any Exception.
            this.data.serialNumber = dongleId;
            this.data.productCode = "BK";
        }
        this.index = index;
    }

    public FLAMEWALKER() {
        super();
        this.data = new FLAMEWALKERData();
    }

    public FLAMEWALKER(SIKResponse response) throws InvalidBLEPackageException {
        // The base fields must be copied first, because updateData writes into this object and
        // reads productCode to choose the data set 2 scales.
        this.data = new FLAMEWALKERData(response.data);
        this.updateData(response);
        this.index = response.getIndex();
    }

    @Override
    public void setData(SIKToolData data) {
        // The cast throws ClassCastException for any other SIKToolData subclass.
        this.data = (FLAMEWALKERData) data;
    }

    public int getDataSetNumber() {
        return this.data.dataSetNumber;
    }

    @Override
    public boolean getIsHearted() {
        return this.data.isHearted;
    }

    @Override
    public void setIsHearted(boolean value) {
        this.data.isHearted = value;
    }

    @Override
    public String getVersionAvailable() {
        return this.data.versionAvailable;
    }

    @Override
    public void setVersionAvailable(String value) {
        this.data.versionAvailable = value;
    }

    /**
     * Serialize FlameWalker data to a simple JSON string.
     * The JSON string is hand built.
     */
    @Override
    public String getJSONData() {
        return this.data.getJSONData();
    }

    /**
     * default method for get the value form a given measurement
     */
    @Override
    public float getValueFormMeasurement(String measurementName) {
        // Keys match FLAMEWALKERData.getFloatValue except the customFuelCO2Max ones, which fall
        // through to 0 here like any unknown name, so 0 can't be told apart from a real zero
        // reading.
        if(measurementName.equals("stackTemp")) {
            return this.data.stackTemp;
        } else if(measurementName.equals("oxygen")) {
            return this.data.oxygen;
        } else if(measurementName.equals("co")) {
            return this.data.co;
        } else if(measurementName.equals("coAir")) {
            return this.data.coAir;
        } else if(measurementName.equals("ea")) {
            return this.data.ea;
        } else if(measurementName.equals("co2")) {
            return this.data.co2;
        } else if(measurementName.equals("efficiency")) {
            return this.data.efficiency;
        } else if(measurementName.equals("dp")) {
            return this.data.dp;
        } else if(measurementName.equals("qA")) {
            return this.data.qA;
        } else if(measurementName.equals("o2ref")) {
            return this.data.o2ref;
        } else if(measurementName.equals("saved_o2ref")) {
            return this.data.o2refS;
        } else if(measurementName.equals("dd")) {
            return this.data.dd;
        } else if(measurementName.equals("df")) {
            return this.data.df;
        } else if(measurementName.equals("dof")) {
            return this.data.dof;
        } else if(measurementName.equals("draft")) {
            return this.data.draft;
        } else if(measurementName.equals("pP1s")) {
            return this.data.pP1s;
        } else if(measurementName.equals("pP2s")) {
            return this.data.pP2s;
        } else if(measurementName.equals("pP1")) {
            return this.data.pP1;
        } else if(measurementName.equals("pP2")) {
            return this.data.pP2;
        } else if(measurementName.equals("fpInput")) {
            return this.data.fpInput;
        } else if(measurementName.equals("fpOutput")) {
            return this.data.fpOutput;
        } else if(measurementName.equals("fpOutput2")) {
            return this.data.fpOutput2;
        } else if(measurementName.equals("smoke")) {
            return this.data.smoke;
        } else if(measurementName.equals("paTempS")) {
            return this.data.paTempS;
        } else if(measurementName.equals("paTemp")) {
            return this.data.paTemp;
        } else if(measurementName.equals("ambientCO")) {
            return this.data.ambientCO;
        } else if(measurementName.equals("ambientCOs")) {
            return this.data.ambientCOs;
        }

        return 0;
    }

    @Override
    public boolean isEqualToTool(SIKTool device) {
        // Readings, index and other state are ignored; two objects for the same serial and product
        // code count as the same tool.
        if(this.data.serialNumber.equals(device.getSerialNumber()) && this.data.productCode.equals(device.getDeviceType())) {
            return true;
        }
        return false;
    }

    /**
     * default method update object variables based on data from BLE package
     */
    @Override
    public boolean updateData(SIKResponse response) throws InvalidBLEPackageException {
        // Mock packages carry already decoded values, so each field is copied by key from
        // response.data with no scaling or sentinel checks.
        if (response instanceof GetPackageData.MockPackage) {
            //get package data from text format
            this.data.stackTemp = response.data.getFloatValue("stackTemp");
            this.data.oxygen = response.data.getFloatValue("oxygen");
            this.data.co = response.data.getFloatValue("co");
            this.data.coAir = response.data.getFloatValue("coAir");
            this.data.ea = response.data.getFloatValue("ea");
            this.data.co2 = response.data.getFloatValue("co2");
            this.data.efficiency = response.data.getFloatValue("efficiency");
            this.data.dp = response.data.getFloatValue("dp");
            this.data.qA = response.data.getFloatValue("qA");
            this.data.o2ref = response.data.getFloatValue("o2ref");
            this.data.o2refS = response.data.getFloatValue("saved_o2ref");
            this.data.dd = response.data.getFloatValue("dd");
            this.data.df = response.data.getFloatValue("df");
            this.data.dof = response.data.getFloatValue("dof");
            this.data.draft = response.data.getFloatValue("draft");
            this.data.pP1s = response.data.getFloatValue("pP1s");
            this.data.pP2s = response.data.getFloatValue("pP2s");
            this.data.pP1 = response.data.getFloatValue("pP1");
            this.data.pP2 = response.data.getFloatValue("pP2");
            this.data.fpInput = response.data.getFloatValue("fpInput");
            this.data.fpOutput = response.data.getFloatValue("fpOutput");
            this.data.fpOutput2 = response.data.getFloatValue("fpOutput2");
            this.data.smoke = response.data.getFloatValue("smoke");
            this.data.paTemp = response.data.getFloatValue("paTemp");
            this.data.paTempS = response.data.getFloatValue("paTempS");
            this.data.ambientCO = response.data.getFloatValue("ambientCO");
            this.data.ambientCOs = response.data.getFloatValue("ambientCOs");
            // Int-typed fields go through getIntValue; the saved_ keys map to the fields with the
            // S suffix.
            this.data.combustionDataMark = response.data.getIntValue("combustionDataMark");
            this.data.pump = response.data.getIntValue("pump");
            this.data.testPerforming = response.data.getIntValue("testPerforming");
            this.data.equipmentType = response.data.getIntValue("equipmentType");
            this.data.fuelType = response.data.getIntValue("fuelType");
            this.data.equipmentTypeS = response.data.getIntValue("saved_equipmentType");
            this.data.fuelTypeS = response.data.getIntValue("saved_fuelType");
            this.data.efficiencyCalc = response.data.getIntValue("efficiencyCalc");
            this.data.draftTestMark = response.data.getIntValue("draftTestMark");
            this.data.customFuelCO2MaxA = response.data.getFloatValue("customFuelCO2MaxA");
            this.data.customFuelCO2MaxB = response.data.getFloatValue("customFuelCO2MaxB");
            this.data.customFuelCO2MaxC = response.data.getFloatValue("customFuelCO2MaxC");
        }
        else if (response instanceof GetPackageData.BLEPackage) {
            //format and set sensor data
            byte[] bodyData = response.getBody();
            // Each data set writes only its own fields, so values decoded from the other sets keep
            // whatever the last packages left there.
            if (response.data.dataSetNumber == 1) {
                // Pairs of bytes feed the two-byte checkSignificantValue, so a 0xFF 0xFF pair
                // yields 65535 whatever the scale.
                this.data.stackTemp = this.checkSignificantValue(bodyData[0], bodyData[1], 10);
                this.data.oxygen = this.checkSignificantValue(bodyData[2], bodyData[3], 10);
                this.data.co = this.checkSignificantValue(bodyData[4], bodyData[5], 1);
                this.data.coAir = this.checkSignificantValue(bodyData[6], bodyData[7], 1);
                this.data.ea = this.checkSignificantValue(bodyData[8], bodyData[9], 10);
                this.data.co2 = this.checkSignificantValue(bodyData[10], bodyData[11], 10);
                this.data.efficiency = this.checkSignificantValue(bodyData[12], bodyData[13], 10);
                this.data.dp = this.checkSignificantValue(bodyData[14], bodyData[15], 10);
                this.data.qA = this.checkSignificantValue(bodyData[16], bodyData[17], 10);
                // Flag bytes are read as unsigned ints with no sentinel check, so 0xFF comes
                // through as 255.
                this.data.combustionDataMark = ByteHelper.unsignedByteToInt(bodyData[18]);
                this.data.pump = ByteHelper.unsignedByteToInt(bodyData[19]);
            }
            else if (response.data.dataSetNumber == 2) {
                // The scale depends on the product code: 1000 for "BK" (also the constructor
                // fallback), 100 for any other code.
                this.data.dd = this.checkSignificantValue(bodyData[0], bodyData[1], this.data.productCode.equals("BK")?1000:100);
                this.data.df = this.checkSignificantValue(bodyData[2], bodyData[3], this.data.productCode.equals("BK")?1000:100);
                this.data.dof = this.checkSignificantValue(bodyData[4], bodyData[5], this.data.productCode.equals("BK")?1000:100);
                this.data.draft = this.checkSignificantValue(bodyData[6], bodyData[7], this.data.productCode.equals("BK")?1000:100);
                this.data.pP1s = this.checkSignificantValue(bodyData[8], bodyData[9], 100);
                this.data.pP2s = this.checkSignificantValue(bodyData[10], bodyData[11], 100);
                this.data.pP1 = this.checkSignificantValue(bodyData[12], bodyData[13], 100);
                this.data.pP2 = this.checkSignificantValue(bodyData[14], bodyData[15], 100);
                // Single bytes use the one-byte checkSignificantValue, so 0xFF yields 255.
                this.data.fpInput = this.checkSignificantValue(bodyData[16], 10);
                this.data.fpOutput = this.checkSignificantValue(bodyData[17], 10);
                this.data.fpOutput2 = this.checkSignificantValue(bodyData[18], 10);
                this.data.draftTestMark = ByteHelper.unsignedByteToInt(bodyData[19]);
            }
            else if (response.data.dataSetNumber == 3) {
                // Data set 3 reads bytes 0 to 17 only; byte 18 onward is not used.
                this.data.equipmentType = ByteHelper.unsignedByteToInt(bodyData[0]);
                this.data.fuelType = ByteHelper.unsignedByteToInt(bodyData[1]);
                this.data.o2ref = this.checkSignificantValue(bodyData[2], 10);
                this.data.equipmentTypeS = ByteHelper.unsignedByteToInt(bodyData[3]);
                this.data.fuelTypeS = ByteHelper.unsignedByteToInt(bodyData[4]);
                this.data.o2refS = this.checkSignificantValue(bodyData[5], 10);
                this.data.paTemp = this.checkSignificantValue(bodyData[6], bodyData[7], 10);
                this.data.paTempS = this.checkSignificantValue(bodyData[8], bodyData[9], 10);
                this.data.smoke = ByteHelper.unsignedByteToInt(bodyData[10]);
                this.data.ambientCO = ByteHelper.unsignedByteToInt(bodyData[11]);
                this.data.ambientCOs = ByteHelper.unsignedByteToInt(bodyData[12]);
                this.data.testPerforming = ByteHelper.unsignedByteToInt(bodyData[13]);
                this.data.customFuelCO2MaxA = this.checkSignificantValue(bodyData[14], 1);
                this.data.customFuelCO2MaxB = this.checkSignificantValue(bodyData[15], 1);
                this.data.customFuelCO2MaxC = this.checkSignificantValue(bodyData[16], 1);
                this.data.efficiencyCalc = ByteHelper.unsignedByteToInt(bodyData[17]);
            }
        }
        // Set even for a mock package or an unmatched data set number, in which case no reading
        // fields change.
        this.data.dataSetNumber = response.data.dataSetNumber;
        this.lastUpdated = new java.util.Date().getTime();
        // Always returns true; failure can only surface as an exception.
        return true;
    }

    /**
     * Converts two bytes to a scaled value; 0xFFFF marks a non-significant reading.
     */
    public float checkSignificantValue(byte data1, byte data2, float scale) {
        // The value is computed before the sentinel test and discarded if the pair is 0xFFFF.
        float value = ByteHelper.dongleBytesToDecimalNumber(data1, data2);
        // The marker is tested on the hex text of both bytes; for example 0xFF, 0xFF gives "FFFF"
        // and returns 65535, while 0xFF, 0xFE goes on to applyResolution.
        if (ByteHelper.getHexString(data1, data2).equals("FFFF")) {
            return this.nonSignificantValueFFFF;
        }
        return ByteHelper.applyResolution(value, scale);
    }

    /**
     * Converts one byte to a scaled value; 0xFF marks a non-significant reading.
     */
    public float checkSignificantValue(byte data1, float scale) {
        float value = ByteHelper.unsignedByteToInt(data1);
        // Formatting a byte with %02X prints its unsigned value, so (byte) -1 gives "FF" and
        // triggers the 255 sentinel.
        if (String.format("%02X", data1).equals("FF")) {
            return this.nonSignificantValueFF;
        }
        return ByteHelper.applyResolution(value, scale);
    }

    @Override
    public int getBatteryLevel() {
        return this.data.batteryLevel;
    }

    @Override
    public String getDeviceType() {
        return this.data.productCode;
    }

    @Override
    public String getSerialNumber() {
        return this.data.serialNumber;
    }

    @Override
    public boolean getReturnSupply() {
        return this.data.returnSupply;
    }

    @Override
    public float getFirmwareVersion() {
        return this.data.firmwareVersion;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public boolean getOTAMode() {
        return isOTA;
    }

    @Override
    public long getTimeLastUpdated() {
        return this.lastUpdated;
    }

    @Override
    public void setOTAMode(boolean value) {
        this.isOTA = value;
    }

    @Override
    public void setTimeLastUpdated(long value) {
        this.lastUpdated = value;
    }
}
