/*
 * Receives DataLoop's events; areProbesDisconnected decides, from an SDP2's JSON data, whether a
 * missing SDP2 is kept from being marked disconnected.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.DEV.JL2Data;

public interface LoopObserver {
	void jl2Connected(JL2Data jl2Data);
	void deviceConnected(Device device);
	void deviceDisconnected(Device device);
	void deviceDataUpdated(Device device);
	void fatalError();
	boolean areProbesDisconnected(String jsonData);
}
