/*
 * Stand-in for the fans in Bluetooth range (devices, not rebuilt here), and the one thread on which
 * the simulated Bluetooth stack delivers its GATT events. Three fans are in range by default: an
 * AC_PREMIUM, a DC_PREMIUM that is not yet calibrated and a CV80; tests may set others.
 */
package com.lorbevia.fansync.simulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SimulatedFans {
    public static final String AC_ADDRESS = "00:11:22:33:44:01";
    public static final String DC_ADDRESS = "00:11:22:33:44:02";
    public static final String CV80_ADDRESS = "00:11:22:33:44:03";

    static final ExecutorService STACK = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "simulated-bluetooth-stack");
        thread.setDaemon(true);
        return thread;
    });

    private static final Map<String, SimulatedFan> IN_RANGE = new LinkedHashMap<>();

    private SimulatedFans() {}

    /** Puts the three default fans in range, and no other. */
    public static synchronized void reset() {
        IN_RANGE.clear();
        add(new SimulatedFan(AC_ADDRESS, SimulatedFan.AC_PREMIUM, SimulatedFan.NOT_LEARNED));
        add(new SimulatedFan(DC_ADDRESS, SimulatedFan.DC_PREMIUM, SimulatedFan.NOT_LEARNED));
        add(new SimulatedFan(CV80_ADDRESS, SimulatedFan.CV80, SimulatedFan.NOT_LEARNED));
    }

    public static synchronized void clear() {
        IN_RANGE.clear();
    }

    public static synchronized SimulatedFan add(SimulatedFan fan) {
        IN_RANGE.put(fan.address, fan);
        return fan;
    }

    public static synchronized SimulatedFan get(String address) {
        return IN_RANGE.get(address);
    }

    static synchronized List<SimulatedFan> inRange() {
        return new ArrayList<>(IN_RANGE.values());
    }

    static {
        reset();
    }
}
