/*
 * Orders the two protocol versions by their int value, so VERSION_2 (1) counts as greater than
 * VERSION_1 (0).
 */
package com.dallevan.decom.fp.FPD.DEV;

public enum ProtocolVersions {
    VERSION_1(0),
    VERSION_2(1);
    private int value;

    ProtocolVersions(int value){
        this.value = value;
    }

    public boolean isGreaterThan(ProtocolVersions protocolVersion) {
        if(value > protocolVersion.value) {
            return true;
        }
        return false;
    }

    public int getValue() {
        return value;

    }
}
