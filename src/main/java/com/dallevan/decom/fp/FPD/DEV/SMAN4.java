/*
 * Decodes paged device-data responses into an SMAN4Data record and exposes it as JSON. The caller
 * starts at getStartIndex and passes each GetDeviceData response to updateData, which parses the
 * page named by the command index into the shared record. Unlike the other devices here, the last
 * page depends on protocol version. VERSION_1, chosen when the time channel id is 2, ends at page
 * 3; VERSION_2 ends at page 4. updateValues fills the record from a map whose keys differ from the
 * field names, such as "slp" for p1a.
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

public class SMAN4 implements Device {
    public static final byte PRODUCT_CODE = 0x64;
    public static final String DEVICE_TYPE = "SMAN";
    
    /**
     * Shared record for parsing, map updates and getters. Mock responses replace it by reference.
     */
    protected SMAN4Data data;
    protected TimeChannel timeChannel;
    
    /**
     * Leaves timeChannel null, so getProtocolVersion, getStartIndex and updateData's completion
     * check throw NullPointerException here.
     */
    public SMAN4() {
        data = new SMAN4Data();
    }
    
    public SMAN4(TimeChannel timeChannel) {
        data = new SMAN4Data();
        this.timeChannel = timeChannel;
    }

    @Override
    public String getJSONData() {
        return data.getJSONData();
    }

    @Override
    public ProtocolVersions getProtocolVersion() {
        // Channel id 2 gives VERSION_1, as in SC; every other id gives VERSION_2.
        if(timeChannel.getId() != 2) {
            return ProtocolVersions.VERSION_2;
        } else {
            return ProtocolVersions.VERSION_1;
        }
    }

    @Override
    public boolean updateValues(Map data) {
        // Keys map onto fields under other names: "rti" to refrigerant, "slp"/"llp" to p1a/p2a,
        // "slt"/"llt" to t1a/t2a, "odb" to oddb, "idb" to idwb. A missing or null entry throws
        // NullPointerException on unboxing.
        this.data.serialNumber = (String) data.get("serialNumber");
        this.data.refrigerant = ((Number)data.get("rti")).intValue();
        this.data.p1a = ((Number)data.get("slp")).floatValue();
        this.data.p2a = ((Number)data.get("llp")).floatValue();
        this.data.t1a = ((Number)data.get("slt")).floatValue();
        this.data.t2a = ((Number)data.get("llt")).floatValue();
        this.data.oddb = ((Number)data.get("odb")).floatValue();
        this.data.asc = ((Number)data.get("asc")).floatValue();
        this.data.ash = ((Number)data.get("ash")).floatValue();
        this.data.vacuum = ((Number)data.get("vacuum")).floatValue();
        this.data.idwb = ((Number)data.get("idb")).floatValue();
        this.data.targetSH = ((Number)data.get("targetSH")).floatValue();
        this.data.leakRate = ((Number)data.get("leakRate")).floatValue();
        this.data.vsat = ((Number)data.get("vsat")).floatValue();
        this.data.lsat = ((Number)data.get("lsat")).floatValue();
        
        return true;
    }
    

    @Override
    public int getStartIndex() {
        // Under VERSION_1 paging covers pages 2 and 3 only; under VERSION_2 it covers five pages,
        // 0 to 4.
        return getProtocolVersion() == ProtocolVersions.VERSION_1 ? 2 : 0;
    }

    @Override
    public boolean updateData(Response response) throws InvalidResponseException {
        // ClassCastException follows if the response's command is not a GetDeviceData.
        GetDeviceData cmd = (GetDeviceData) response.getCommand();
        
        // If this is a mock response, retrieve its data field directly
        if (response instanceof GetDeviceData.MockSMAN4Response) {
            GetDeviceData.MockSMAN4Response mockResponse = (GetDeviceData.MockSMAN4Response) response;
            // Stores the mock's own object, so the two stay linked rather than copied.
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
                // VERSION_1 skips the first 12 bytes and stores the fixed text OLDSMAN4 as the
                // serial. Bytes 12-15 still supply the hardware version.
                if(getProtocolVersion() == ProtocolVersions.VERSION_1) {
                    data.serialNumber = "OLDSMAN4";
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
                // Firmware version from bytes 0-3 and calibration date from bytes 4-11, decoded
                // with the platform charset and trimmed.
                data.calibrationDate = new String(Arrays.copyOfRange(body, 4,12)).trim();
                break;
            // Page 2 needs only 15 bytes because its last pair ends at byte 14.
            case 2:
                // Check if body is valid
                if (body.length < 15) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                // referenceData is read only above VERSION_1; otherwise it keeps its earlier
                // value.
                if (getProtocolVersion().isGreaterThan(ProtocolVersions.VERSION_1))
                    data.referenceData = new String(Arrays.copyOfRange(body, 0,8)).trim();
                data.rssi = body[8];
                data.batteryLevel = body[9]*25;
                // Refrigerant is a single signed byte widened to int, so raw values above 127 come
                // out negative.
                data.refrigerant = body[10];
                // Both pressures divide the converted pair by the constant 2.036021, so a
                // converted 203.6021 yields 100.
                data.p1a = ByteHelper.dongleBytesToFloat(body[12], body[11]) / 2.036021f;
                data.p2a = ByteHelper.dongleBytesToFloat(body[14], body[13]) / 2.036021f;
                break;
            case 3:
                // Check if body is valid
                if (body.length < 16) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                data.t1a = ByteHelper.dongleBytesToFloat(body[1], body[0]);
                data.t2a = ByteHelper.dongleBytesToFloat(body[3], body[2]);
                data.vacuum = ByteHelper.dongleBytesToFloat(body[5], body[4]);
                data.ash = ByteHelper.dongleBytesToFloat(body[7], body[6]);
                data.asc = ByteHelper.dongleBytesToFloat(body[9], body[8]);
                // The two single-byte battery values at bytes 10 and 13 sit between the pairs and
                // are stored raw, not scaled by 25 like batteryLevel.
                data.idwbBattery = body[10];
                data.idwb = ByteHelper.dongleBytesToFloat(body[12], body[11]);
                data.oddbBattery = body[13];
                data.oddb = ByteHelper.dongleBytesToFloat(body[15], body[14]);
                break;
            case 4:
                // Check if body is valid
                if (body.length < 16) {
                    throw new InvalidResponseException("Response does not have enough bytes");
                }
                
                // Page 4 reads only bytes 0-7, yet the length check still demands 16 bytes.
                data.targetSH = ByteHelper.dongleBytesToFloat(body[1], body[0]);
                data.vsat = ByteHelper.dongleBytesToFloat(body[3], body[2]);
                data.lsat = ByteHelper.dongleBytesToFloat(body[5], body[4]);
                data.leakRate = ByteHelper.dongleBytesToFloat(body[7], body[6]);
                break;
            }
        }
        
        // With VERSION_1, index 3 returns true; with VERSION_2, index 3 returns false and index 4
        // returns true. Indexes past the switch also count as done.
        if(getProtocolVersion() == ProtocolVersions.VERSION_1) {
            return cmd.getIndex() >= 3;
        } else {
            return cmd.getIndex() >= 4;
        }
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
