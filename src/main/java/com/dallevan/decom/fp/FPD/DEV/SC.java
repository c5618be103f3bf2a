/*
 * Decodes paged device-data responses into an SCData record and exposes it as JSON. A caller reads
 * getStartIndex, then passes each GetDeviceData response to updateData. updateData parses the page
 * chosen by the command's index into the shared record and returns true once page 3 or higher is
 * handled. The protocol version depends only on the time channel id, and it decides whether paging
 * starts at 0 or 2. updateValues fills the same record from a map keyed like SCData's JSON.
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

public class SC implements Device {
    public static final byte PRODUCT_CODE = 0x68;
    public static final String DEVICE_TYPE = "SC";
    
    /**
     * The one record that updateData, updateValues and the getters all read and write. A mock
     * response replaces it with the mock's own object.
     */
    protected SCData data;
    protected TimeChannel timeChannel;
    
    /**
     * Leaves timeChannel null, so getProtocolVersion and getStartIndex throw NullPointerException
     * on an instance built this way.
     */
    public SC() {
        data = new SCData();
    }
    
    public SC(TimeChannel timeChannel) {
        data = new SCData();
        this.timeChannel = timeChannel;
    }
    
    @Override
    public String getJSONData() {
        return data.getJSONData();
    }

    @Override
    public ProtocolVersions getProtocolVersion() {
        // Only channel id 2 selects VERSION_1; any other id, such as 0 or 5, selects VERSION_2.
        if(timeChannel.getId() != 2) {
            return ProtocolVersions.VERSION_2;
        } else {
            return ProtocolVersions.VERSION_1;
        }
    }

    @Override
    public boolean updateValues(Map data) {
        this.data.serialNumber = (String) data.get("serialNumber");
        this.data.aParameterCode = ((Number)data.get("aParameterCode")).intValue();
        this.data.bParameterCode = ((Number)data.get("bParameterCode")).intValue();
        this.data.aDecimalPlaces = ((Number)data.get("aDecimalPlaces")).intValue();
        this.data.bDecimalPlaces = ((Number)data.get("bDecimalPlaces")).intValue();
        this.data.aData = ((Number)data.get("aData")).floatValue();
        this.data.bData = ((Number)data.get("bData")).floatValue();
        
        return true;
    }

    @Override
    public int getStartIndex() {
        // VERSION_1 starts at page 2, so a caller that starts here never requests the serial and
        // version pages.
        return getProtocolVersion() == ProtocolVersions.VERSION_1 ? 2 : 0;
    }

    @Override
    public boolean updateData(Response response) throws InvalidResponseException {
        // Throws ClassCastException if the response carries any command other than GetDeviceData.
        GetDeviceData cmd = (GetDeviceData) response.getCommand();
        
        // If this is a mock response, retrieve its data field directly
        if (response instanceof GetDeviceData.MockSCResponse) {
            GetDeviceData.MockSCResponse mockResponse = (GetDeviceData.MockSCResponse) response;
            // Keeps a reference to the mock's object rather than copying its fields, so later
            // changes through either one are seen by both.
            data = mockResponse.data;
        } else if (response instanceof GetDeviceData.Response) {
            // This is a real response with a real body, parse accordingly
            GetDeviceData.Response ddResponse = (GetDeviceData.Response) response;
            byte[] body = ddResponse.getBody();
            switch (cmd.getIndex()) {
            // Bytes 0-11 hold the serial and bytes 12-15 the firmware version. Both are decoded
            // with the platform default charset and trimmed of surrounding padding.
            case 0:
                // Check if body is valid
                if (body.length < 16) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                // Serial Number
                // Firmware Version
                data.serialNumber = new String(Arrays.copyOfRange(body, 0,12)).trim();
                data.firmwareVersion = new String(Arrays.copyOfRange(body, 12,16)).trim();
                break;
            case 1:
                // Check if body is valid
                if (body.length < 12) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                // Hardware Version
                // Calibration Date
                data.hardwareVersion = new String(Arrays.copyOfRange(body, 0,4)).trim();
                // Bytes 0-3 give the hardware version and bytes 4-11 the calibration date, decoded
                // and trimmed as on page 0.
                data.calibrationDate = new String(Arrays.copyOfRange(body, 4,12)).trim();
                break;
            case 2:
                // Check if body is valid
                if (body.length < 16) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                data.referenceData = new String(Arrays.copyOfRange(body, 0,8)).trim();
                data.rssi = body[8];
                // Each unit of body[9] counts as 25, so a raw 4 gives 100. The byte is signed, so
                // raw values above 127 give negative levels.
                data.batteryLevel = body[9] * 25;
                // Each two-byte value passes the higher index first, here bytes 11 then 10. Page 3
                // uses the same order for bData.
                data.aData = ByteHelper.dongleBytesToFloat(body[11], body[10]);
                data.aDecimalPlaces = body[12];
                data.aParameterCode = body[13];
                // Byte 14 is not read; dataStatus comes from the last of the 16 required bytes.
                data.dataStatus = body[15];
                
                break;
            case 3:
                // Check if body is valid
                if (body.length < 4) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                data.bData = ByteHelper.dongleBytesToFloat(body[1], body[0]);
                data.bDecimalPlaces = body[2];
                data.bParameterCode = body[3];
                
                break;
            }
        }
        
        // Any index of 3 or more ends the sequence, even one the switch ignores. A short body
        // throws before this line, so it never reports completion.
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
