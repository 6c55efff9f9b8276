/*
 * Builds the ten-byte frame written to a fan. A constructor seeds the fields either from a Fan's
 * current state or from a command type alone. Setter and mode methods then overwrite single slots,
 * and toByteArray packs them behind the 'S' start byte and appends a checksum. Several modes reuse
 * the light or direction slots as flags, so calling one mode after another can overwrite slots the
 * first one set. toByteArray reads the fields at the moment it is called, so it reflects only
 * changes made before that call.
 */
package com.lorbevia.fansync.models;

import com.lorbevia.fansync.utility.ArrayUtil;

public class FanWriteCommand implements FanCommand {
    /**
     * Always the first byte of every frame, and it is included in the checksum.
     */
    private static final byte start = (byte) 'S';
    private byte mCommandType;
    private byte mFanSpeed;
    private byte mUplightIntensity;
    private byte mDownlightIntensity;
    private byte mMinRemainingLowByte;
    private byte mMinRemainingHighByte;
    private byte mFanType;
    private byte mFanDirection;

    public FanWriteCommand(FanCommand.CommandType commandType, Fan fan) {
        mCommandType = commandType.getValue();
        mFanSpeed = fan.getFanSpeed().getValue();
        // A narrowing cast keeps the low eight bits, so an intensity of 200 is stored as -56 but
        // still goes out as 0xC8.
        mUplightIntensity = (byte) fan.getUplightIntensity();
        mDownlightIntensity = (byte) fan.getDownlightIntensity();

        byte[] bytes = fan.getMinutesRemainingByteArray();
        mMinRemainingLowByte = bytes[0];
        mMinRemainingHighByte = bytes[1];

        mFanType = fan.getFanType().getValue();

        // Direction is copied only for the two DC fan types; for any other type that slot stays 0.
        if ((fan.getFanType() == FanType.DC_PREMIUM)
                || (fan.getFanType() == FanType.DC_STANDARD)) {
            mFanDirection = (byte) fan.getFanDirection();
        }
    }

    /**
     * Leaves every slot except the command type at 0 until setters fill them.
     */
    public FanWriteCommand(CommandType commandType) {
        this.mCommandType = commandType.getValue();
    }

    @Override
    public void setFanSpeed(FanSpeed speed) {
        this.mFanSpeed = speed.getValue();
    }

    @Override
    public void setTimer(int minutesRemaining) {
        // Worked example: 300 minutes puts 1 in bytes[0] and 44 (300 minus 256) in bytes[1]; zero
        // or negative input leaves both at 0.
        byte[] bytes = new byte[2];

        if (minutesRemaining > 0) {
            int highByte = (minutesRemaining > 255) ? 1 : 0;
            byte lowByte = (byte) ((minutesRemaining > 255) ? minutesRemaining - 256 : minutesRemaining);
            bytes[0] = (byte) highByte;
            bytes[1] = lowByte;
        } else {
            bytes[1] = 0;
            bytes[0] = 0;
        }

        mMinRemainingLowByte = bytes[0];
        mMinRemainingHighByte = bytes[1];
    }

    @Override
    public void locateFan() {
        // Overwrites all seven payload slots, including the timer and fan type, so any earlier
        // setter calls are lost; only the command type survives.
        mFanSpeed = FanPin.PIN1.getValue();
        mFanDirection = FanPin.PIN2.getValue();
        mUplightIntensity = LOCATE_FAN;
        mDownlightIntensity = 0;
        mMinRemainingLowByte = 0x00;
        mMinRemainingHighByte = 0x00;
        mFanType = 0x00;
    }

    @Override
    public void setUplight(int uplightLevel) {
        this.mUplightIntensity = (byte) uplightLevel;
    }

    @Override
    public void setDownlight(int downlightIntensity) {
        this.mDownlightIntensity = (byte) downlightIntensity;
    }

    @Override
    public void setDirectionForward() {
        this.mFanDirection = FanDirection.FORWARD.getValue();
    }


    @Override
    public void setDirectionReverse() {
        this.mFanDirection = FanDirection.REVERSE.getValue();
    }

    @Override
    public void toggleDirection() {
        this.mFanDirection = FanDirection.TOGGLE.getValue();
    }

    @Override
    public void setHomeAway() {
        // Direction and fan type keep whatever they held, while the rest of the payload is
        // cleared.
        this.mDownlightIntensity = HOME_AWAY;
        mUplightIntensity = 0;
        mFanSpeed = 0x00;
        mMinRemainingHighByte = 0x00;
        mMinRemainingLowByte = 0x00;
    }

    @Override
    public void setSafeExit() {
        // Unlike setHomeAway, this leaves the timer, direction and fan type as they were.
        this.mDownlightIntensity = SAFE_EXIT;
        mUplightIntensity = 0;
        mFanSpeed = FanSpeed.OFF.getValue();
    }

    @Override
    public void setNaturalBreeze() {
        this.mFanSpeed = FanSpeed.NATURAL_BREEZE.getValue();
    }

    @Override
    public void setLearn(boolean enabled) {
        // Both learn variants send speed 1; the downlight slot carries which width was picked.
        this.mFanSpeed = 0x01;

        if (enabled) {
            mDownlightIntensity = LEARN_16_BIT;
        } else {
            mDownlightIntensity = LEARN_4_BIT;
        }
    }

    @Override
    public void setDownlightDimStatus(boolean isStarting) {
        // The flag goes in the uplight slot: starting sends 0 and stopping sends 1.
        if (isStarting) {
            mUplightIntensity = START_DIMMER;
        } else {
            mUplightIntensity = STOP_DIMMER;
        }
    }

    @Override
    public void setUplightDimStatus(boolean isStarting) {
        // The flag goes in the direction slot: starting sends 0 and stopping sends 1.
        if (isStarting) {
            mFanDirection = START_DIMMER;
        } else {
            mFanDirection = STOP_DIMMER;
        }
    }

    @Override
    public String toString() {
        // Shows the frame as comma-separated signed decimals, so bytes above 127 appear as
        // negative numbers.
        return ArrayUtil.toString(toByteArray());
    }

    @Override
    public byte[] toByteArray() {
        // Index 3 holds direction even though that field is declared last. Index 9 has to be
        // written after 0 to 8 because the checksum reads them.
        byte[] byteArray = new byte[10];
        byteArray[0] = start;
        byteArray[1] = mCommandType;
        byteArray[2] = mFanSpeed;
        byteArray[3] = mFanDirection;
        byteArray[4] = mUplightIntensity;
        byteArray[5] = mDownlightIntensity;
        byteArray[6] = mMinRemainingLowByte;
        byteArray[7] = mMinRemainingHighByte;
        byteArray[8] = mFanType;
        byteArray[9] = computeChecksum(byteArray);

        return byteArray;
    }

    /**
     * Returns this so a command can be retargeted and serialized in one chain.
     */
    public FanWriteCommand setCommandType(CommandType commandType) {
        this.mCommandType = commandType.getValue();
        return this;
    }

    @Override
    public byte computeChecksum(byte[] fanByteArray) {
        // Because & binds more loosely than +, the mask applies to the whole sum, and the result
        // is the low eight bits of bytes 0 to 8. Sign extension of negative bytes does not change
        // those bits. Example: 'S' (83) plus command type 1, with every other slot 0, gives 84.
        int sum = fanByteArray[0] + fanByteArray[1] + fanByteArray[2]
                + fanByteArray[3] + fanByteArray[4] + fanByteArray[5]
                + fanByteArray[6] + fanByteArray[7] + fanByteArray[8] & 0xff;

        return (byte) sum;
    }
}
