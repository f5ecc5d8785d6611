/*
 * Checks that opening the door on a TPS980P pulses the relay, on and then off, as recorded in
 * Device's call log.
 */
package com.lordefen.doorface.Utils;

import static org.junit.Assert.assertEquals;

import com.common.pos.api.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPIOHelperTest {

    @Test
    public void openDoorPulsesTheRelay() throws Exception {
        Device.model("TPS980P");
        int from = Device.calls().size();
        GPIOHelper.INSTANCE.openDoor();
        List<String> calls = Device.callsSince(from);
        // The off call can arrive after openDoor returns, so the log is polled up to 50 times at
        // 50 ms, about 2.5 s, until two calls appear.
        for (int i = 0; i < 50 && calls.size() < 2; i++) {
            Thread.sleep(50);
            calls = Device.callsSince(from);
        }
        assertEquals(Arrays.asList("posutil_TPS980PosUtil.setRelayPower 1", "posutil_TPS980PosUtil.setRelayPower 0"), calls);
    }
}
