/*
 * Checks the fan model's frame handling: consume parses a status frame, notifies observers only
 * for frames it accepts, and throws on a bad checksum, an unknown DC learn status or a wrong start
 * byte. FanWriteCommand is checked to lay its values into the 10-byte frame at fixed slots.
 * Expected frames are written as signed byte lists, so a checksum over 127 shows as negative.
 */
package com.lorbevia.fansync.models;

import com.lorbevia.fansync.AppTestCase;
import com.lorbevia.fansync.utility.ArrayUtil;
import com.lorbevia.fansync.vos.OnChangeListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FanTest extends AppTestCase {

    /**
     * Built with the app's own command class, so consume is checked against the writer: high
     * speed, downlight 50 and a 300-minute timer.
     */
    private static byte[] statusFrame() {
        FanWriteCommand command = new FanWriteCommand(FanCommand.CommandType.RETURN_FAN_STATUS);
        command.setFanSpeed(FanSpeed.HIGH);
        command.setDownlight(50);
        command.setTimer(300);
        return command.toByteArray();
    }

    @Test
    public void consumeNotifiesObserversOfAGoodFrameOnly() throws Exception {
        Fan fan = new Fan("00:11:22:33:44:55");
        final List<Fan> seen = new ArrayList<>();
        OnChangeListener<Fan> listener = new OnChangeListener<Fan>() {
            @Override
            public void onChange(Fan value) {
                seen.add(value);
            }
        };
        fan.addObserver(listener);

        fan.consume(statusFrame());
        assertEquals(1, seen.size());
        assertEquals(FanSpeed.HIGH, seen.get(0).getFanSpeed());
        assertEquals(50, seen.get(0).getDownlightIntensity());
        assertEquals(300, seen.get(0).getMinutesRemaining());

        byte[] corrupt = statusFrame();
        // Byte 9 is the checksum, so adding one makes the frame fail its check.
        corrupt[9]++;
        try {
            fan.consume(corrupt);
            fail("a bad checksum is refused");
        } catch (Exception expected) {
        }
        assertEquals(1, seen.size());

        // After the listener is removed, even a good frame adds nothing.
        fan.removeObserver(listener);
        fan.consume(statusFrame());
        assertEquals(1, seen.size());
    }

    @Test
    public void eachCommandPutsItsValuesWhereTheFanReadsThem() throws Exception {
        Fan fan = new Fan("00:11:22:33:44:55", FanType.DC_PREMIUM);
        FanWriteCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS, fan);
        command.setTimer(300);
        command.setDirectionReverse();
        byte[] frame = command.toByteArray();
        // 'S' (83), command 49, speed 0, direction 1, uplight 0, downlight 0, minutes 1 and 44 for
        // 1 × 256 + 44 = 300, type 3; the checksum is 83+49+1+1+44+3 = 181, which as a byte is
        // -75.
        assertEquals("83,49,0,1,0,0,1,44,3,-75", ArrayUtil.toString(frame));
        assertEquals(frame[9], fan.computeChecksum(frame));

        // The same command keeps direction 1, but home-away clears the timer and puts 101 in the
        // downlight slot: 83+49+1+101+3 = 237 gives -19.
        command.setHomeAway();
        assertEquals("83,49,0,1,0,101,0,0,3,-19", ArrayUtil.toString(command.toByteArray()));
        command.setSafeExit();
        assertEquals(102, command.toByteArray()[5]);

        FanWriteCommand locate = new FanWriteCommand(FanCommand.CommandType.PIN_CODE_VERIFICATION);
        locate.locateFan();
        // Slots 2 and 3 hold 4 and 210 (-46 unsigned), and 4 × 256 + 210 = 1234 is the pin the
        // simulated fan accepts; slot 4 is the locate flag, and with no fan given the type slot is
        // 0.
        assertEquals("83,51,4,-46,1,0,0,0,0,93", ArrayUtil.toString(locate.toByteArray()));

        FanWriteCommand cv80 = new FanWriteCommand(FanCommand.CommandType.CONTROL_CV80_STATUS);
        cv80.setLearn(true);
        cv80.setDownlightDimStatus(true);
        cv80.setUplightDimStatus(false);
        // 83+53+1+1+1 = 139, which as a byte is -117.
        assertEquals("83,53,1,1,0,1,0,0,0,-117", ArrayUtil.toString(cv80.toByteArray()));
    }

    @Test
    public void aDCStatusFrameCarriesTheLearnStatusAndAnUnknownOneIsRefused() throws Exception {
        Fan fan = new Fan("00:11:22:33:44:55");
        // 0x38 is the DC status answer and slot 2 its learn status, 2 here meaning in process.
        fan.consume(new byte[]{'S', 0x38, 2, 0, 0, 0, 0, 0, 3, 0});
        assertEquals(FanCommand.DCLearnStatus.IN_PROCESS, fan.getDCLearnStatus());
        try {
            fan.consume(new byte[]{'S', 0x38, 9, 0, 0, 0, 0, 0, 3, 0});
            fail("an unknown learn status is refused");
        } catch (Exception expected) {
        }
        try {
            // 'T' in place of 'S' must be refused.
            fan.consume(new byte[]{'T', 0x32, 0, 0, 0, 0, 0, 0, 0, 0});
            fail("a frame without the start byte is refused");
        } catch (Exception expected) {
        }
    }
}
