/*
 * Clicks power buttons in `MainActivity` and checks both the toast each click shows and the
 * hardware calls recorded by `Device`, in order. Calls made while the activity starts are left out
 * by counting them first.
 */
package com.common.pos.api.util.posutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.pos.api.util.Device;
import com.lordefen.doorface.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsSwitchThePeripheralPower() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int from = Device.calls().size();
        activity.findViewById(R.id.bt_finger_power_on).performClick();
        assertEquals("0", ShadowToast.getTextOfLatestToast());
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.tv_info).getParent();
        // Children 5 and 9 are picked by their position in the root layout, so reordering its
        // views changes which buttons these clicks hit.
        root.getChildAt(5).performClick();
        assertEquals("钱箱上电0", ShadowToast.getTextOfLatestToast());
        root.getChildAt(9).performClick();
        // Exactly these three calls, one per click, in click order.
        assertEquals(Arrays.asList("posutil_PosUtil.setFingerPrintPower 1", "posutil_PosUtil.setMoneyBox 1",
                "posutil_IOUtil.set_1TPS360_1GPIO_110 1"), Device.callsSince(from));
        // Runs main-thread work posted up to two seconds ahead, after which `tv_info` shows the
        // fingerprint id text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((TextView) activity.findViewById(R.id.tv_info)).getText().toString().contains("指纹Id号"));
    }
}
