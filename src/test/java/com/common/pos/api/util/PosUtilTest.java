package com.common.pos.api.util;

import static org.junit.Assert.assertEquals;

import com.common.face.api.FaceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PosUtilTest {

    @Test
    public void fillLightIsKeptByTheLibraryAndReadBack() throws Exception {
        Device.model("TPS980P");
        int from = Device.calls().size();
        assertEquals(0, PosUtil.setLedLight(300));
        assertEquals(255, PosUtil.getLedLight());
        assertEquals(Arrays.asList("PosUtil.setLedLightJNI 1 255"), Device.callsSince(from));
    }

    @Test
    public void f10FillLightGoesToTheLedBrightnessControl() throws Exception {
        Device.model("F10");
        int from = Device.calls().size();
        PosUtil.setLedLight(31);
        assertEquals(Arrays.asList("PosUtil.controlLedBrightInt 3 31"), Device.callsSince(from));
    }

    @Test
    public void secondRelayFollowsThePlatform() throws Exception {
        Device.model("TPS980");
        ShadowSystemProperties.override("ro.board.platform", "msm8953");
        int from = Device.calls().size();
        PosUtil.setRelayPower(2, 1);
        assertEquals(Arrays.asList("PosUtil.setRelayPower2Qualcomm 1"), Device.callsSince(from));
    }

    @Test
    public void tps970DrivesRelaysWiegandAndLedsThroughTheFaceSdk() {
        Device.model("TPS970");
        FaceUtil.SENT.clear();
        PosUtil.setRelayPower(1);
        PosUtil.getWg26Status(1234567L);
        PosUtil.setColorLed(1, 2);
        assertEquals(Arrays.asList("RelaysSet 1 1", "WiegandSetBitLength 26", "WiegandSend 26 1234567",
                "GPIOSet red_led_en 1"), FaceUtil.SENT);
    }
}
