/*
 * Protocol versions ordered by an int value (VERSION_1 = 0, VERSION_2 = 1). isGreaterThan compares
 * those values.
 */
package com.dallevan.decom.FPD.DEV;

public enum ProtocolVersions {

    VERSION_1(0),

    VERSION_2(1);

    private int value;

    ProtocolVersions(int value) {
        this.value = value;
    }

    public boolean isGreaterThan(ProtocolVersions compare){
        return this.value > compare.value;
    }

    public int getValue(){
        return this.value;
    }
}
