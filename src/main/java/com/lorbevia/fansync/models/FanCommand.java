/*
 * Collects the byte codes of the remote-module protocol and the operations a command object
 * offers. Each nested enum implements ByteCmd, so any constant yields its byte through getValue.
 * The fromByte methods scan values() in declaration order to map a received byte back, throwing a
 * checked Exception when none matches. Fan uses CommandType to check a frame's start and command
 * bytes, and DCLearnStatus to decode DC status. The byte constants and abstract methods describe
 * building a command array with its checksum.
 */
package com.lorbevia.fansync.models;

/**
 * FanCommand is an interface with
 * functions for all the commands
 * that can be sent to the remote
 * bluetooth module
 *
 *
 *
 * This is the types of commands that can
 * be sent that can be sent:
 *
 *  Get Fan Status
 *  Set Fan Status
 *  Return Fan Status
 *
 */
public interface FanCommand {

    // DC motor status enums
    public enum DCLearnStatus implements ByteCmd {

        /**
         * Set by Fan when an AC status is decoded; a received byte of 0xFF also maps here.
         */
        UNKNOWN {
            @Override
            public byte getValue() {
                return -1;
            }
        },

        NOT_LEARNED {
            @Override
            public byte getValue() {
                return 0;
            }
        },

        LEARNED {
            @Override
            public byte getValue() {
                return 1;
            }
        },
        IN_PROCESS {
            @Override
            public byte getValue() {
                return 2;
            }
        },
    ;

        /**
         * A byte outside -1 to 2 throws, for example 3.
         */
        public static DCLearnStatus fromByte(byte b) throws Exception {
            for (DCLearnStatus status : DCLearnStatus.values()) {
                if (status.getValue() == b) {
                    return status;
                }
            }

            throw new Exception("invalid fan speed value specified");
        }

    }

    public enum FanDirection implements ByteCmd {

        FORWARD {
            @Override
            public byte getValue() {
                return 0x00;
            }
        },

        REVERSE {
            @Override
            public byte getValue() {
                return 0x01;
            }
        },

        /**
         * Shares 0x01 with REVERSE, and fromByte reaches REVERSE first, so fromByte never returns
         * TOGGLE.
         */
        TOGGLE {
            @Override
            public byte getValue() {
                return 0x01;
            }
        },
    ;

        public static FanDirection fromByte(byte b) throws Exception {
            for (FanDirection direction : FanDirection.values()) {
                if (direction.getValue() == b) {
                    return direction;
                }
            }

            throw new Exception("invalid fan speed value specified");
        }

    }

    public enum CommandType implements ByteCmd {

        /**
         * Fan.consume rejects any frame whose first byte differs from this value.
         */
        START {
            @Override
            public byte getValue() {
                return 0x53;   //START: [0]83
            }
        },

        GET_FAN_STATUS {
            @Override
            public byte getValue() {
                return 0x30;   //GET_FAN_STATUS: [1]48
            }
        },

        CONTROL_FAN_STATUS {
            @Override
            public byte getValue() {
                return 0x31;   //CONTROL_FAN_STATUS: [1]49
            }
        },
        RETURN_FAN_STATUS {
            @Override
            public byte getValue() {
                return 0x32;   //RETURN_FAN_STATUS: [1]50
            }
        },
        PIN_CODE_VERIFICATION {
            @Override
            public byte getValue() {
                return 0x33;   //PIN_CODE_VERIFICATION: [1]51
            }
        },
        PIN_VERIFICATION_RESULT {
            @Override
            public byte getValue() {
                return 0x34;   //PIN_VERIFICATION_RESULT: [1]52
            }
        },
        CONTROL_CV80_STATUS {
            @Override
            public byte getValue() {
                return 0x35;
            }
        },
        RETURN_CV80_STATUS {
            @Override
            public byte getValue() {
                return 0x36;
            }
        },

        /**
         * Shares 0x37 with CALIBRATE_DC_FAN, so a received byte cannot tell them apart;
         * Fan.consume only logs on it.
         */
        GET_DC_STATUS {
            @Override
            public byte getValue() {
                return 0x37;
            }
        },
        CALIBRATE_DC_FAN {
            @Override
            public byte getValue() {
                return 0x37;
            }
        },
        /**
         * Fan reads the learn status from index 2 of a frame of this type.
         */
        RETURN_DC_STATUS {
            @Override
            public byte getValue() {
                return 0x38;
            }
        },
    ;
    }

    /**
     * Common accessor for wire bytes across the enums here and in FanPin and FanSpeed.
     */
    public interface ByteCmd {
        public byte getValue();
    }

    /**
     * Interface fields are implicitly public static final; several share the value 0x01, so a byte
     * alone does not say which constant was used.
     */
    public byte START_DIMMER = 0x00;

    public byte STOP_DIMMER = 0x01;

    public byte LEARN_16_BIT = 0x01;

    public byte LEARN_4_BIT = 0x00;

    public byte LOCATE_FAN = 0x01;

    public byte HOME_AWAY = 0x65;

    public byte SAFE_EXIT = 0x66;

    public byte[] toByteArray();

    public byte computeChecksum(final byte[] arr);

    void toggleDirection();

    void setDirectionForward();

    void setDirectionReverse();

    void setUplightDimStatus(final boolean isStarting);

    void setDownlightDimStatus(final boolean isStarting);

    void setFanSpeed(FanSpeed fanSpeed);

    void locateFan();

    void setNaturalBreeze();

    void setUplight(int uplight);

    void setDownlight(int downlight);

    void setTimer(int timer);

    void setLearn(boolean learnOn);

    void setHomeAway();

    void setSafeExit();
}
