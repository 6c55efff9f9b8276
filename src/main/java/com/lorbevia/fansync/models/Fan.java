/*
 * Holds one fan's status and capabilities. It fills them from a raw status frame received from the
 * remote module or from a FanVo, and after each frame that decodes without error it passes itself
 * to observers. consume(byte[]) checks the start byte, then dispatches on the command byte.
 * consumeACStatus decodes speed, direction, light levels, minutes and type and verifies the
 * checksum, while consumeDCStatus decodes only the learn status. Constructors set defaults or read
 * type and capabilities from a FanDAO, and writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.lorbevia.fansync.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.vos.FanVo;
import com.lorbevia.fansync.vos.Observable;

/**
 * Fan class
 *
 * holds the state of a fan, decodes the status
 * received from the remote control and
 * notifies observers of the update
 */
public class Fan extends Observable<Fan> implements Parcelable {
    private static final String LOG_TAG = "Fan";

    /**
     * Carried through the parcel alongside the status fields.
     */
    private boolean mToggleFanDirection = false;

    // fan status
    private FanSpeed mFanSpeed;
    private byte mFanDirection;
    /**
     * Light levels are stored as raw signed bytes from the frame; the getters mask them with 0xff,
     * so a byte of 0xC8 reads back as 200.
     */
    private byte mUplightIntensity;
    private byte mDownLightIntensity;
    /**
     * Built from two frame bytes with the high byte first, so a decoded value ranges from 0 to
     * 65535.
     */
    private int mMinutesRemaining;
    private FanType mFanType;
    private String mBluetoothAddress;

    /**
     * Capabilities are set only by the FanDAO constructor or the setters; every other constructor
     * leaves them false.
     */
    private boolean mIsReversable;
    private boolean mIsDimmable;
    private boolean mHasLight;

    /**
     * Null until a status frame or setDCLearnStatus sets it; an AC status frame resets it to
     * UNKNOWN.
     */
    private FanCommand.DCLearnStatus mDCLearnStatus;

    /**
     * Reads in exactly the order writeToParcel writes; capabilities and learn status are not in
     * the parcel, so they come back as false and null.
     */
    public Fan(Parcel p) {
        mFanSpeed = (FanSpeed)p.readSerializable();
        mToggleFanDirection = (Boolean)p.readValue(Boolean.class.getClassLoader());
        mFanDirection = p.readByte();
        mUplightIntensity = p.readByte();
        mDownLightIntensity = p.readByte();
        mMinutesRemaining = p.readInt();
        // An unmatched type byte becomes FanType.UNKNOWN rather than throwing.
        mFanType = FanType.fromByte(p.readByte());
        mBluetoothAddress = p.readString();
    }

    /**
     * Any exception from consume propagates, so no Fan is built from a frame without the start
     * byte or with a bad checksum. A frame of another command type leaves speed and type null.
     */
    public Fan(byte[] data) throws Exception {
        consume(data);
    }

    /**
     * Create a fan object for a particular address.
     * The fan type defaults to AC_PREMIUM.
     * @param bluetoothAddress
     */
    public Fan(String bluetoothAddress) {
        mFanSpeed = FanSpeed.OFF;
        mUplightIntensity = 0;
        mDownLightIntensity = 0;
        mMinutesRemaining = 0;
        mFanType = FanType.AC_PREMIUM;
        mBluetoothAddress = bluetoothAddress;
    }

    /**
     * Look up the fan type and its capabilities from the dao
     * @param bluetoothAddress
     * @param dao
     */
    public Fan(String bluetoothAddress, FanDAO dao) {
        mFanSpeed = FanSpeed.OFF;
        mUplightIntensity = 0;
        mDownLightIntensity = 0;
        mMinutesRemaining = 0;
        mFanType = dao.getFanType(bluetoothAddress);
        mBluetoothAddress = bluetoothAddress;

        mHasLight = dao.hasLight(bluetoothAddress);
        mIsReversable = dao.isReversable(bluetoothAddress);
        mIsDimmable = dao.isLightDimmable(bluetoothAddress);
    }

    /**
     * Manual override on specifying the fan type
     * @param bluetoothAddress
     * @param type
     */
    public Fan(String bluetoothAddress, FanType type) {
        mFanSpeed = FanSpeed.OFF;
        mUplightIntensity = 0;
        mDownLightIntensity = 0;
        mMinutesRemaining = 0;
        mFanType = type;
        mBluetoothAddress = bluetoothAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(mFanSpeed);
        out.writeValue(mToggleFanDirection);
        out.writeByte(mFanDirection);
        out.writeByte(mUplightIntensity);
        out.writeByte(mDownLightIntensity);
        out.writeInt(mMinutesRemaining);

        // Every branch writes the type's own byte, so fromByte on the read side restores the same
        // type; mFanType must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (mFanType) {
            case AC_STANDARD:
                out.writeByte(FanType.AC_STANDARD.getValue());
                break;

            case AC_PREMIUM:
                out.writeByte(FanType.AC_PREMIUM.getValue());
                break;

            case DC_STANDARD:
                out.writeByte(FanType.DC_STANDARD.getValue());
                break;

            case DC_PREMIUM:
                out.writeByte(FanType.DC_PREMIUM.getValue());
                break;

            case CV80:
                out.writeByte(FanType.CV80.getValue());
                break;

            default:
                // the reader always expects a fan type byte here
                out.writeByte(mFanType.getValue());
                break;
        }

        out.writeString(mBluetoothAddress);
    }

    /**
     * Parcelable requires this static field; unparceling goes through the Parcel constructor.
     */
    public static final Creator<Fan> CREATOR = new Creator<Fan>() {
        public Fan createFromParcel(Parcel p) {
            return new Fan(p);
        }

        public Fan[] newArray(int size) {
            return new Fan[size];
        }
    };

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    /**
     * Compute the checksum for the fan command
     * and return that value
     * @param cmds
     * @return
     */
    public byte computeChecksum(byte[] cmds) {
        // sum of bytes 0 to 8, the checksum byte is not included
        return (byte)(cmds[0] + cmds[1] + cmds[2] + cmds[3] + cmds[4] + cmds[5] + cmds[6] + cmds[7] + cmds[8] & 0xFF);
    }

    /**
     * Copies speed, type, minutes and both light levels but leaves direction, capabilities,
     * address and learn status alone, and unlike consume(byte[]) it does not notify observers.
     */
    public void consume(FanVo fanVo) {
        mMinutesRemaining = fanVo.getMinutesRemaining();
        mFanSpeed = fanVo.getFanSpeed();
        mFanType = fanVo.getFanType();
        mUplightIntensity = fanVo.getUplightIntensity();
        // The cast keeps only the low eight bits of the downlight value.
        mDownLightIntensity = (byte) fanVo.getDownlightIntensity();
    }

    /**
     * The array must hold at least ten bytes for a fan status frame and three for a DC status
     * frame, or indexing throws ArrayIndexOutOfBoundsException; an empty array already fails at
     * the log line.
     */
    public void consume(byte[] cmds) throws Exception {
        Log.d(LOG_TAG, "start byte[0]: " + cmds[0]);

        if (cmds[0] != FanCommand.CommandType.START.getValue()) {
            throw new Exception("Start byte not found");
        }

        byte commandType = cmds[1];

        // This type is only logged and decodes nothing; CALIBRATE_DC_FAN shares its byte and takes
        // the same path.
        if (commandType == FanCommand.CommandType.GET_DC_STATUS.getValue()) {
            Log.i(LOG_TAG, "decoding dc fan status");
        }

        // decode the data
        if (commandType == FanCommand.CommandType.RETURN_FAN_STATUS.getValue()) {
            consumeACStatus(cmds);
        } else if (commandType == FanCommand.CommandType.RETURN_DC_STATUS.getValue()) {
            consumeDCStatus(cmds);
        }

        notifyObservers(this);
    }

    public void consumeDCStatus(byte[] cmds) throws Exception {
        Log.i("DC", "consuming dc status" + cmds[2]);
        // Throws for any byte other than -1, 0, 1 or 2; speed, lights and type are left as they
        // were.
        mDCLearnStatus = FanCommand.DCLearnStatus.fromByte(cmds[2]);
    }

    public void consumeACStatus(byte[] cmds) throws Exception {
        // Reset first so an AC frame clears any learn status left by an earlier DC frame.
        mDCLearnStatus = FanCommand.DCLearnStatus.UNKNOWN;

        Log.d(LOG_TAG, "command type byte[1]: " + cmds[1]);

        // Throws for a speed byte with no constant, such as 0x20, and the later fields are then
        // not read.
        mFanSpeed = FanSpeed.fromByte(cmds[2]);
        Log.d(LOG_TAG, "fanspeed byte[0]: " + cmds[2]);

        mFanDirection = cmds[3];
        Log.d(LOG_TAG, "fan direction byte[3]: " + cmds[3]);

        mUplightIntensity = cmds[4];
        Log.d(LOG_TAG, "uplight byte[4]: " + (int)cmds[4]);

        mDownLightIntensity = cmds[5];
        Log.d(LOG_TAG,  "downlight byte[5]: " + (int)cmds[5]);

        // Masking stops sign extension, so bytes 0x01 and 0x2C give 300, and 0xFF 0xFF gives 65535
        // rather than a negative number.
        mMinutesRemaining = ((cmds[6] & 0xff) << 8) | (cmds[7] & 0xff);
        Log.d(LOG_TAG,  "min high byte[6]: " + (int)cmds[6]);
        Log.d(LOG_TAG,  "min low byte[7]: " + (int)cmds[7]);

        mFanType = FanType.fromByte(cmds[8]);
        Log.d(LOG_TAG,  "fan type byte[8]: " + (int)cmds[8]);

        byte checksum = cmds[9];
        Log.d(LOG_TAG,  "checksum byte[9]: " + (int)cmds[9]);

        // The checksum adds bytes 0 to 8 as signed values and keeps the low eight bits: 0x53 plus
        // 0x32 with the rest zero gives 133, cast to byte -123, which matches a checksum byte of
        // 0x85. The fields above are already overwritten when this throws, and the exception skips
        // notifyObservers in consume.
        if (checksum != computeChecksum(cmds)) {
            throw new Exception("Invalid checksum found");
        }
        Log.d(LOG_TAG, " ");
    }

    public FanType getFanType() {
        return mFanType;
    }

    public int getDownlightIntensity() {
        return mDownLightIntensity & 0xff;
    }

    public int getFanDirection() {
        return mFanDirection & 0xff;
    }

    public int getUplightIntensity() {
        return mUplightIntensity & 0xff;
    }

    public boolean isReversable() {
        return mIsReversable;
    }

    public void setIsReversable(final boolean isReversable) {
        mIsReversable = isReversable;
    }

    public boolean isDimmable() {
        return mIsDimmable;
    }

    public void setIsDimmable(final boolean isDimmable) {
        mIsDimmable = isDimmable;
    }

    public void setHasLight(final boolean hasLight) {
        mHasLight = hasLight;
    }

    public boolean hasLight() {
        return mHasLight;
    }

    public FanSpeed getFanSpeed() {
        return mFanSpeed;
    }

    /**
     * Returns {high, low}: 300 gives {1, 44}, and zero or a negative count gives {0, 0}.
     */
    public byte[] getMinutesRemainingByteArray() {
        byte[] minutesRemaining = new byte[2];
        if (mMinutesRemaining > 0) {
            int remainingByteLow = mMinutesRemaining;
            int remainingByteHigh = mMinutesRemaining >> 8;
            // For 600, the high byte is 600 >> 8 = 2 and the low is 600 - 256 = 344, which the
            // byte cast cuts to 88, since 2 * 256 + 88 = 600. Values above 65535 lose their top
            // bits in the high byte.
            if (mMinutesRemaining > 255) {
                remainingByteLow = remainingByteLow - 256;
            }
            minutesRemaining[1] = (byte)remainingByteLow;
            minutesRemaining[0] = (byte)remainingByteHigh;
        } else {
            minutesRemaining[1] = 0x00;
            minutesRemaining[0] = 0x00;
        }
        return minutesRemaining;
    }

    public int getMinutesRemaining() {
        return mMinutesRemaining;
    }

    public FanCommand.DCLearnStatus getDCLearnStatus() {
        return mDCLearnStatus;
    }

    public void setDCLearnStatus(final FanCommand.DCLearnStatus DCLearnStatus) {
        mDCLearnStatus = DCLearnStatus;
    }
}
