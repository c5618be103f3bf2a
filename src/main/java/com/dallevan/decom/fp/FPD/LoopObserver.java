/*
 * Listener callbacks for device connection, disconnection and data updates, JL2 connection, fatal
 * errors, and probe checks on JSON data.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.DEV.JL2Data;

public interface LoopObserver {

    void fatalError();
    boolean areProbesDisconnected(String jsonData);
    void deviceConnected(final Device device);
    void deviceDisconnected(final Device device);
    void deviceDataUpdated(final Device device);
    void jl2Connected(JL2Data jl2);
}
