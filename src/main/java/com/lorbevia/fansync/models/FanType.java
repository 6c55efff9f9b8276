/*
 * Fan models with their byte codes; fromByte scans values() and returns UNKNOWN, whose code is -1,
 * for any unmatched byte instead of throwing.
 */
package com.lorbevia.fansync.models;

/**
 * Fan Type enums
 */
public enum FanType {

    AC_STANDARD((byte) 0),

    AC_PREMIUM((byte) 1),

    DC_STANDARD((byte) 2),

    DC_PREMIUM((byte) 3),

    CV80((byte) 4),

    UNKNOWN((byte) -1),;

    private byte mValue;

    private FanType(byte value) {
        mValue = value;
    }

    public byte getValue() {
        return mValue;
    }

    public static FanType fromByte(byte value) {
        for (FanType type : FanType.values()) {
            if (type.getValue() == value)
                return type;
        }
        return UNKNOWN;
    }
}
