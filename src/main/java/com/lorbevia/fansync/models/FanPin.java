/*
 * Two pin constants, each giving a fixed byte through the shared ByteCmd getValue method.
 */
package com.lorbevia.fansync.models;

public enum FanPin implements FanCommand.ByteCmd {

    PIN1 {
        @Override
        public byte getValue() {
            return 0x04;
        }
    },

    PIN2 {
        @Override
        public byte getValue() {
            return (byte)0xD2;
        }
    },
    ;

}
