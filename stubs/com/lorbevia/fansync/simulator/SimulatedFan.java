/*
 * Stand-in for one ceiling fan (a device, not rebuilt here). It keeps the fan's state and answers
 * the 10-byte frames that the app writes ('S', command, speed, direction, uplight, downlight,
 * minutes high, minutes low, type, checksum), in the form Fan.consume reads back.
 */
package com.lorbevia.fansync.simulator;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SimulatedFan {
    public static final byte AC_STANDARD = 0, AC_PREMIUM = 1, DC_STANDARD = 2, DC_PREMIUM = 3, CV80 = 4;
    public static final byte NOT_LEARNED = 0, LEARNED = 1, IN_PROCESS = 2;
    static final long CALIBRATION_MILLIS = 3000;
    private static final int PIN = 1234;
    private static final byte START = 'S', GET_FAN_STATUS = 0x30, CONTROL_FAN_STATUS = 0x31,
            RETURN_FAN_STATUS = 0x32, PIN_CODE_VERIFICATION = 0x33, PIN_VERIFICATION_RESULT = 0x34,
            CONTROL_CV80_STATUS = 0x35, DC_STATUS = 0x37, RETURN_DC_STATUS = 0x38;

    public final String address;
    public final byte type;
    public int speed, direction, uplight, downlight, minutes, blinks;
    public byte learnStatus;
    /** Real time the fan takes to answer a frame. */
    public volatile long answerMillis;
    /** Speed, direction, uplight and downlight slots of the last CV80 control frame. */
    public byte[] cv80Control;
    /** Every well-formed frame received, in order. */
    public final List<byte[]> received = new ArrayList<>();
    private long mLearnedAt;

    public SimulatedFan(String address, byte type, byte learnStatus) {
        this.address = address;
        this.type = type;
        this.learnStatus = learnStatus;
    }

    static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }

    /** Applies a frame and returns the answer, or null for a frame the fan drops. */
    public synchronized byte[] answer(byte[] f) {
        try {
            Thread.sleep(answerMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (f.length != 10 || f[0] != START || f[9] != checksum(f)) {
            return null;
        }
        received.add(f.clone());
        switch (f[1]) {
            case GET_FAN_STATUS:
                return status();
            case CONTROL_FAN_STATUS:
                speed = f[2];
                if (type == DC_STANDARD || type == DC_PREMIUM) {
                    direction = f[3];
                } else if (f[3] == 1) {
                    direction ^= 1;
                }
                uplight = f[4] & 0xff;
                downlight = f[5] & 0xff;
                minutes = ((f[6] & 0xff) << 8) | (f[7] & 0xff);
                return status();
            case CONTROL_CV80_STATUS:
                cv80Control = new byte[]{f[2], f[3], f[4], f[5]};
                return status();
            case DC_STATUS:
                if (f[2] == 1) {
                    learnStatus = IN_PROCESS;
                    mLearnedAt = SystemClock.uptimeMillis() + CALIBRATION_MILLIS;
                } else if (learnStatus == IN_PROCESS && SystemClock.uptimeMillis() >= mLearnedAt) {
                    learnStatus = LEARNED;
                }
                return frame(RETURN_DC_STATUS, learnStatus, 0, 0, 0, 0, 0);
            case PIN_CODE_VERIFICATION:
                boolean verified = (((f[2] & 0xff) << 8) | (f[3] & 0xff)) == PIN;
                if (verified && f[4] == 1) {
                    blinks++;
                    Log.i("SimulatedFan", address + " blinks");
                }
                return frame(PIN_VERIFICATION_RESULT, verified ? 1 : 0, 0, 0, 0, 0, 0);
            default:
                return null;
        }
    }

    private byte[] status() {
        return frame(RETURN_FAN_STATUS, speed, direction, uplight, downlight, minutes >> 8, minutes);
    }

    private byte[] frame(byte command, int b2, int b3, int b4, int b5, int b6, int b7) {
        byte[] f = {START, command, (byte) b2, (byte) b3, (byte) b4, (byte) b5, (byte) b6, (byte) b7, type, 0};
        f[9] = checksum(f);
        return f;
    }
}
