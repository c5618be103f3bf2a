/*
 * Decodes paged device-data responses into an SDP2Data record of return and supply air readings
 * and exposes it as JSON. The caller begins at getStartIndex and passes each GetDeviceData
 * response to updateData. updateData parses the page chosen by the command index into the shared
 * record and reports completion at page 3. Time channel id 3 marks the older protocol: it starts
 * at page 2, stores a fixed serial text and leaves referenceData unread. updateValues refills the
 * record from a map keyed like SDP2Data's JSON.
 */
package com.dallevan.decom.fp.FPD.DEV;

import com.dallevan.decom.fp.FPD.ByteHelper;
import com.dallevan.decom.fp.FPD.CMD.GetDeviceData;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.InvalidResponseException;
import com.dallevan.decom.fp.FPD.Response;
import com.dallevan.decom.fp.FPD.TimeChannel;

import java.util.Arrays;
import java.util.Map;

public class SDP2 implements Device {
    public static final byte PRODUCT_CODE = 0x66;
    public static final String DEVICE_TYPE = "SDP2";
    
    /**
     * Shared record that every parser and getter uses. A mock response replaces the reference
     * outright.
     */
    protected SDP2Data data;
    protected TimeChannel timeChannel;
    
    /**
     * timeChannel stays null here, so any protocol-version call on this instance throws
     * NullPointerException.
     */
    public SDP2() {
        data = new SDP2Data();
    }
    
    public SDP2(TimeChannel timeChannel) {
        data = new SDP2Data();
        this.timeChannel = timeChannel;
    }

    @Override
    public String getJSONData() {
        return data.getJSONData();
    }

    @Override
    public ProtocolVersions getProtocolVersion() {
        // Only channel id 3 gives VERSION_1, unlike SC and SMAN4, which test for id 2.
        if(timeChannel.getId() != 3) {
            return ProtocolVersions.VERSION_2;
        } else {
            return ProtocolVersions.VERSION_1;
        }
    }

    @Override
    public boolean updateValues(Map data) {
        this.data.serialNumber = (String) data.get("serialNumber");
        this.data.returnWB =  ((Number)data.get("rwb")).floatValue();
        this.data.returnDB = ((Number)data.get("rdb")).floatValue();
        this.data.supplyDB = ((Number)data.get("sdb")).floatValue();
        this.data.supplyWB = ((Number)data.get("swb")).floatValue();
        this.data.returnRH = ((Number)data.get("rrh")).floatValue();
        this.data.returnDP = ((Number)data.get("rdp")).floatValue();
        this.data.returnEnthalpy = ((Number)data.get("rEnthalpy")).floatValue();
        this.data.supplyRH = ((Number)data.get("srh")).floatValue();
        this.data.supplyDP = ((Number)data.get("sdp")).floatValue();
        this.data.supplyEnthalpy = ((Number)data.get("sEnthalpy")).floatValue();
       
        return true;
    }
    

    @Override
    public int getStartIndex() {
        return getProtocolVersion() == ProtocolVersions.VERSION_1 ? 2 : 0;
    }

    @Override
    public boolean updateData(Response response) throws InvalidResponseException {
        // Throws ClassCastException when the response's command is not a GetDeviceData.
        GetDeviceData cmd = (GetDeviceData) response.getCommand();
        
        // If this is a mock response, retrieve its data field directly
        if (response instanceof GetDeviceData.MockSDP2Response) {
            GetDeviceData.MockSDP2Response mockResponse = (GetDeviceData.MockSDP2Response) response;
            // Holds the mock's object itself, not a copy.
            data = mockResponse.data;
        }
        
        // Otherwise, retrieve data from response body
        else if (response instanceof GetDeviceData.Response) {
            GetDeviceData.Response ddResponse = (GetDeviceData.Response) response;
            byte[] body = ddResponse.getBody();
            
            switch (cmd.getIndex()) {
            case 0:
                // Check if body is valid
                if (body.length < 16) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }

                // Under VERSION_1 the first 12 bytes are ignored and the fixed text OLDSDP2
                // becomes the serial. The hardware version is still read from bytes 12-15.
                if(getProtocolVersion() == ProtocolVersions.VERSION_1) {
                    data.serialNumber = "OLDSDP2";
                } else {
                    data.serialNumber = new String(Arrays.copyOfRange(body, 0,12)).trim();
                }


                data.hardwareVersion = new String(Arrays.copyOfRange(body, 12,16)).trim();
                break;
            case 1:
                // Check if body is valid
                if (body.length < 12) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                // Firmware Version
                // Calibration Date
                data.firmwareVersion = new String(Arrays.copyOfRange(body, 0,4)).trim();
                // Bytes 0-3 give the firmware version and bytes 4-11 the calibration date, the
                // reverse of SC, which puts hardware first on this page.
                data.calibrationDate = new String(Arrays.copyOfRange(body, 4,12)).trim();
                break;
            case 2:
                // Check if body is valid
                if (body.length < 16) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                // Under VERSION_1 referenceData keeps its earlier value, empty for a new record,
                // even though the length check still demands all 16 bytes.
                if (getProtocolVersion().isGreaterThan(ProtocolVersions.VERSION_1)) {
                    data.referenceData = new String(Arrays.copyOfRange(body, 0, 8)).trim();
                }

                data.rssi = body[8];
                // Scaled by 25 per raw step; the signed byte makes raw values over 127 negative.
                data.batteryLevel = body[9]*25;
                // Return dry bulb, wet bulb and RH come from the pairs (11,10), (13,12) and
                // (15,14), higher index first.
                data.returnDB = ByteHelper.dongleBytesToFloat(body[11], body[10]);
                data.returnWB = ByteHelper.dongleBytesToFloat(body[13], body[12]);
                data.returnRH = ByteHelper.dongleBytesToFloat(body[15], body[14]);
                
                break;
            // Page 3 needs 14 bytes: seven two-byte values occupy bytes 0-13.
            case 3:
                // Check if body is valid
                if (body.length < 14) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                data.returnDP = ByteHelper.dongleBytesToFloat(body[1], body[0]);
                // Both enthalpy values are divided by 10 after conversion, so a converted 254
                // becomes 25.4. No other value on this page is scaled.
                data.returnEnthalpy = ByteHelper.dongleBytesToFloat(body[3], body[2]) / 10;
                data.supplyDB = ByteHelper.dongleBytesToFloat(body[5], body[4]);
                data.supplyWB = ByteHelper.dongleBytesToFloat(body[7], body[6]);
                data.supplyRH = ByteHelper.dongleBytesToFloat(body[9], body[8]);
                data.supplyDP = ByteHelper.dongleBytesToFloat(body[11], body[10]);
                data.supplyEnthalpy = ByteHelper.dongleBytesToFloat(body[13], body[12]) / 10;
                
                break;
            }
        }
        
        // Page 3 ends the sequence under both protocol versions, and any higher index also returns
        // true.
        return cmd.getIndex() >= 3;
    }
    
    @Override
    public int getBatteryLevel() {
        return data.batteryLevel;
    }

    @Override
    public String getSerialNumber() {
        return data.serialNumber;
    }

    @Override
    public String getDeviceType() {
        return DEVICE_TYPE;
    }
    
    @Override
    public byte getProductCode() {
        return PRODUCT_CODE;
    }

    @Override
    public TimeChannel getTimeChannel() {
        return timeChannel;
    }

}
