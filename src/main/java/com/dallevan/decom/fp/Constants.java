package com.dallevan.decom.fp;

import java.util.UUID;

/**
 * Values shared by the screens, the tools' data and the Bluetooth layer.
 */
public class Constants {

    /* What a refrigerant cell's readings are locked to */
    public static final int LOCK_NONE = 0;
    public static final int LOCK_LEGACY_SMAN = 1;
    public static final int LOCK_SIK_SMAN = 2;
    public static final int LOCK_PROBES = 3;

    /* The texts FlamewalkerCalculations gives a value that is not available / not supported */
    public static final String NA_VAL = "NA";
    public static final String NS_VAL = "NS";

    /**
     * How many measurements the combustion analyser's three data sets carry (11 + 12 + 16). The
     * combustion tab shows its values once more than these have arrived.
     */
    public static final int FLAMEWALKER_MEASUREMENTS_NUMBER = 39;

    /** Parameter row of the tools linked to the tightness test (1 to 12 are taken). */
    public static final int TIGHTNESS_TOOLS_PARAMETER = 13;

    /** The write characteristic of the serial-port data service of the dongle and the tools. */
    public static final UUID WT_SPP_DATA_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /* Broadcast actions */
    public static final String SIKToolDLConnectingToNextTool = "SIKToolDLConnectingToNextTool";

    public enum Events {
        MeasurementScreenFinishedLoading
    }
}
