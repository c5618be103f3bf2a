/*
 * Maps a time channel id to a device type: 0 and 2 give SMAN4, 1 and 3 give SDP2, 4 gives SC, and
 * any other id gives null, which DataLoop skips.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.DEV.SC;
import com.dallevan.decom.fp.FPD.DEV.SDP2;
import com.dallevan.decom.fp.FPD.DEV.SMAN4;

public class DeviceFactory {
    public static Device getDeviceInstance(TimeChannel timeChannel) {

        switch (timeChannel.getId()) {
            case 0:
                    return new SMAN4(timeChannel);
            case 1:
                    return new SDP2(timeChannel);
            case 2:
                    return new SMAN4(timeChannel);
            case 3:
                    return new SDP2(timeChannel);
            case 4:
                    return new SC(timeChannel);
            default:
                return null;

        }
    }
    public static Class getDeviceClass(Device d) {
        return d.getClass();
    }
}
