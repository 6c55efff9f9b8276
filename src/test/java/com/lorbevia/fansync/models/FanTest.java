package com.lorbevia.fansync.models;

import com.lorbevia.fansync.AppTestCase;
import com.lorbevia.fansync.vos.OnChangeListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FanTest extends AppTestCase {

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
        corrupt[9]++;
        try {
            fan.consume(corrupt);
            fail("a bad checksum is refused");
        } catch (Exception expected) {
        }
        assertEquals(1, seen.size());

        fan.removeObserver(listener);
        fan.consume(statusFrame());
        assertEquals(1, seen.size());
    }
}
