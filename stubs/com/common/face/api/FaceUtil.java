package com.common.face.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TPS970 face SDK's peripheral calls: each call is kept in SENT as
 * "Method args", outputs are kept by name and the inputs are answered from that state.
 */
public class FaceUtil {
    public static final List<String> SENT = new ArrayList<>();
    private static final Map<String, Integer> STATE = new HashMap<>();
    private static int wiegandBits = 26;

    private static synchronized int sent(String call, String key, int value) {
        SENT.add(call);
        STATE.put(key, value);
        return 0;
    }

    public static int RelaysSet(int relayId, int on) {
        return sent("RelaysSet " + relayId + " " + on, "relay" + relayId, on);
    }

    public static int RS485SetMode(int mode) {
        return sent("RS485SetMode " + mode, "rs485", mode);
    }

    public static int WiegandSetBitLength(int bits) {
        wiegandBits = bits;
        return sent("WiegandSetBitLength " + bits, "wiegandBits", bits);
    }

    public static int WiegandSend(long value) {
        return sent("WiegandSend " + wiegandBits + " " + value, "wiegandSent", wiegandBits);
    }

    public static int GPIOSet(String name, int value) {
        return sent("GPIOSet " + name + " " + value, name, value);
    }

    public static synchronized int ExtInputGetState(String name) {
        Integer value = STATE.get(name);
        return value == null ? 0 : value;
    }
}
