/*
 * Fan speed settings, each tied to the byte that a status frame or command carries for it. Two
 * naming schemes overlap: OFF, LOW, MED and HIGH use 0 to 3, ZERO to THIRTY_ONE use 0 to 31, and
 * NATURAL_BREEZE uses 0x40. fromByte scans values() in declaration order and returns the first
 * match, which Fan relies on when it decodes the speed byte of a status frame.
 */
package com.lorbevia.fansync.models;

/**
 * FanSpeed enum definition
 */
public enum FanSpeed implements FanCommand.ByteCmd {

    /**
     * Declared before ZERO, so fromByte(0) returns OFF; in the same way LOW, MED and HIGH win over
     * ONE, TWO and THREE.
     */
    OFF {
        @Override
        public byte getValue() {
            return 0x00;
        }
    },
    LOW {
        @Override
        public byte getValue() {
            return 0x01;
        }
    },
    MED {
        @Override
        public byte getValue() {
            return 0x02;
        }
    },
    HIGH {
        @Override
        public byte getValue() {
            return 0x03;
        }
    },
    /**
     * Same bytes as OFF to HIGH, so fromByte never returns ZERO to THREE; FOUR onward are the
     * first match for bytes 4 to 31.
     */
    ZERO {
        @Override
        public byte getValue() {
            return 0x00;
        }
    },
    ONE {
        @Override
        public byte getValue() {
            return 0x01;
        }
    },
    TWO {
        @Override
        public byte getValue() {
            return 0x02;
        }
    },
    THREE {
        @Override
        public byte getValue() {
            return 0x03;
        }
    },
    FOUR {
        @Override
        public byte getValue() {
            return 0x04;
        }
    },
    FIVE {
        @Override
        public byte getValue() {
            return 0x05;
        }
    },
    SIX {
        @Override
        public byte getValue() {
            return 0x06;
        }
    },
    SEVEN {
        @Override
        public byte getValue() {
            return 0x07;
        }
    },
    EIGHT {
        @Override
        public byte getValue() {
            return 0x08;
        }
    },
    NINE {
        @Override
        public byte getValue() {
            return 0x09;
        }
    },
    TEN {
        @Override
        public byte getValue() {
            return 0x0A;
        }
    },
    ELEVEN {
        @Override
        public byte getValue() {
            return 0x0B;
        }
    },
    TWELVE {
        @Override
        public byte getValue() {
            return 0x0C;
        }
    },
    THIRTEEN {
        @Override
        public byte getValue() {
            return 0x0D;
        }
    },
    FOURTEEN {
        @Override
        public byte getValue() {
            return 0x0E;
        }
    },
    FIFTEEN {
        @Override
        public byte getValue() {
            return 0x0F;
        }
    },
    SIXTEEN {
        @Override
        public byte getValue() {
            return 0x10;
        }
    },
    SEVENTEEN {
        @Override
        public byte getValue() {
            return 0x11;
        }
    },
    EIGHTTEEN {
        @Override
        public byte getValue() {
            return 0x12;
        }
    },
    NINETEEN {
        @Override
        public byte getValue() {
            return 0x13;
        }
    },
    TWENTY {
        @Override
        public byte getValue() {
            return 0x14;
        }
    },
    TWENTY_ONE {
        @Override
        public byte getValue() {
            return 0x15;
        }
    },
    TWENTY_TWO {
        @Override
        public byte getValue() {
            return 0x16;
        }
    },
    TWENTY_THREE {
        @Override
        public byte getValue() {
            return 0x17;
        }
    },
    TWENTY_FOUR {
        @Override
        public byte getValue() {
            return 0x18;
        }
    },
    TWENTY_FIVE {
        @Override
        public byte getValue() {
            return 0x19;
        }
    },
    TWENTY_SIX {
        @Override
        public byte getValue() {
            return 0x1A;
        }
    },
    TWENTY_SEVEN {
        @Override
        public byte getValue() {
            return 0x1B;
        }
    },
    TWENTY_EIGHT {
        @Override
        public byte getValue() {
            return 0x1C;
        }
    },
    TWENTY_NINE {
        @Override
        public byte getValue() {
            return 0x1D;
        }
    },
    THIRTY {
        @Override
        public byte getValue() {
            return 0x1E;
        }
    },
    THIRTY_ONE {
        @Override
        public byte getValue() {
            return 0x1F;
        }
    },
    /**
     * Lies outside the 0 to 31 run, so a frame yields this constant only through fromByte(0x40).
     */
    NATURAL_BREEZE {
        @Override
        public byte getValue() {
            return 0x40;
        }
    },
    ;

    /**
     * A byte with no constant, such as 0x20 or any negative value, throws a checked Exception, and
     * Fan.consumeACStatus lets it propagate.
     */
    public static FanSpeed fromByte(byte b) throws Exception {
        for (FanSpeed fanSpeed : FanSpeed.values()) {
            if (fanSpeed.getValue() == b)
                return fanSpeed;
        }

        throw new Exception("invalid fan speed value specified");
    }
}
