/*
 * Checks that Wiegand card input reaches the listener given to `PosUtil.getWiegandInput`, whether
 * it comes as a system broadcast or through `WiegandRd_Utils`, and that
 * `unRegisterBroadcastWiegandInput` stops delivery. `NfcRdObserver` is checked for splitting a
 * "card;flag" string. Every path records into `received`, and each test checks the whole list, so
 * an extra or a missing delivery fails.
 */
package com.common.pos.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.common.face.api.NfcRdObserver;
import com.common.face.api.WiegandRd_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiegandInputTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @Test
    public void broadcastInputReachesTheListenerUntilUnregistered() {
        Device.model("TPS967");
        PosUtil posUtil = new PosUtil(context);
        posUtil.registerBroadcastWiegandInput();
        posUtil.getWiegandInput(data -> received.add(new String(data)));
        // The card bytes travel in the "data" extra, and the listener turns them back into the
        // same text.
        Intent intent = new Intent("com.android.action.WIEGANDINPUT").putExtra("data", "00123456".getBytes());
        context.sendBroadcast(intent);
        // Robolectric delivers the broadcast only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        posUtil.unRegisterBroadcastWiegandInput();
        // Sent again after unregistering; it must not add a second entry.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"00123456"}, received.toArray());
    }

    @Test
    public void tps970ReaderFramesReachTheListener() {
        Device.model("TPS970");
        PosUtil posUtil = new PosUtil(context);
        posUtil.registerBroadcastWiegandInput();
        posUtil.getWiegandInput(data -> received.add(new String(data)));
        // The part after ';' is dropped: "7654321;26" reaches the listener as "7654321".
        WiegandRd_Utils.receive("7654321;26");
        posUtil.unRegisterBroadcastWiegandInput();
        WiegandRd_Utils.receive("1111111;26");
        assertEquals(List.of("7654321"), received);
    }

    @Test
    public void nfcObserverSplitsCardAndFlag() {
        // `update` works with a null `Observable`; the string gives "0A1B2C3D" as data and "1" as
        // the flag.
        new NfcRdObserver((data, isTib) -> received.add(data + "/" + isTib)).update(null, "0A1B2C3D;1");
        assertEquals(List.of("0A1B2C3D/1"), received);
    }
}
