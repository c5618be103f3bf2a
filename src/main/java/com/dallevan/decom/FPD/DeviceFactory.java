/*
 * Maps a channel id to a device type: ids 1 and 3 give SDP2, 0 and 2 give SMAN4, 4 gives SC, and
 * any other id gives null, which DataLoop skips.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.DEV.SC;
import com.dallevan.decom.FPD.DEV.SDP2;
import com.dallevan.decom.FPD.DEV.SMAN4;

public class DeviceFactory {
	public static Device getDeviceInstance(TimeChannel channel) {
		switch (channel.getId()) {
			case 1: return new SDP2(channel);
			case 3: return new SDP2(channel);
			case 0: return new SMAN4(channel);
			case 2: return new SMAN4(channel);
			case 4: return new SC(channel);
			default: return null;
		}
	}

	public static Class getDeviceClass(Device device) {
		return device.getClass();
	}
}
