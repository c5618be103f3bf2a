package com.dallevan.decom.fp.FPD.TOOLS;

import static org.junit.Assert.assertEquals;

import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.SIKResponse;

import org.json.JSONObject;
import org.junit.Test;

/** A scale's weight as the mocks and the Bluetooth adverts hand it on. */
public class SCALETest {

    static double jsonWeight(SCALE scale) throws Exception {
        return new JSONObject(scale.getJSONData()).getDouble("weight");
    }

    @Test
    public void aCLScaleIsCorrectedOnceOnTheMockAndTheBluetoothPath() throws Exception {
        SCALE mock = new SCALE(new GetPackageData().new MockPackage(new SCALEData(2, "CL", "890125", "20171212", 1500, false, 1)));
        // a later reading of the same mock goes through updateData again
        mock.updateData(new GetPackageData().new MockPackage(new SCALEData(2, "CL", "890125", "20171212", 1500, false, 1)));

        // "FP", code, serial, flags, calibration date, then the weight (LE24) and firmware
        byte[] advert = {'F', 'P', 'C', 'L', 0, 0x0D, (byte) 0x95, 0x7D, 0x10, 0x20, 0x17, 0x12, 0x12, (byte) 0xDC, 0x05, 0x00, 0x64, 0x00};
        SIKResponse response = new GetPackageData().new BLEPackage(advert, -60);
        response.processHeaderBytes();
        SCALE bluetooth = new SCALE(response);

        assertEquals(1500 * SCALEData.G_FACTOR, jsonWeight(mock), 1e-3);
        assertEquals(1500 * SCALEData.G_FACTOR, jsonWeight(bluetooth), 1e-3);
        // the tab reads the raw weight, the same on both paths
        assertEquals(1500f, mock.getValueFormMeasurement("weight"), 0f);
        assertEquals(1500f, bluetooth.getValueFormMeasurement("weight"), 0f);

        SCALE other = new SCALE(new GetPackageData().new MockPackage(new SCALEData(4, "BO", "890123", "20171212", 2268, false, 1)));
        assertEquals(2268, jsonWeight(other), 0);
    }
}
