/*
 * Checks that `Util`'s system actions leave the expected trace: broadcasts for hiding the
 * navigation bar and for a quiet install, and a system property for camera rotation. The broadcast
 * checks go by index, so each call before them must send exactly one broadcast, in this order.
 */
package com.common.pos.api.util.posutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;


import com.common.pos.api.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void barsInstallAndCameraSettingsReachTheSystem() {
        Device.model("TPS950");
        Util.hideNavigationBar(app);
        // The same call under another model sends a different action, checked at index 1.
        Device.model("TPS980P");
        Util.hideNavigationBar(app);
        Util.quietInstallAPK(app, "/sdcard/a.apk");
        // This call is checked through a system property, not through the broadcast list.
        Util.setCameraRotation(app, true, 90);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.SYSTEM_UI", sent.get(0).getAction());
        assertEquals(0, sent.get(0).getIntExtra("navigation_bar", -1));
        assertEquals("com.android.internal.policy.impl.hideNavigationBar", sent.get(1).getAction());
        assertEquals("/sdcard/a.apk", sent.get(2).getStringExtra("quiet_install"));
        assertEquals("90", SystemProperties.get("persist.telpo.cam.front.rot"));
    }
}
