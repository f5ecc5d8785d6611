/*
 * Drives three serial peripherals against scripted answers. `answer` starts a thread on the far
 * end of a serial path; it waits for the expected request bytes and then writes a fixed frame,
 * which the code under test reads and decodes. Results come back through the `events` queue, fed
 * by the card reader's listener and by the calibration callback. Each poll waits at most five
 * seconds, so a missing event shows up as null in an assertion. JUnit builds a new instance for
 * each test, so the queue never carries events from one test into another.
 */
package com.common.pos.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import com.common.antid.reader.ANT_ID_Reader;
import com.telpo.tps550.api.serial.Serial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SerialPeripheralsTest {
    /**
     * Capacity 4: `add` throws once four events are waiting unpolled.
     */
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<>(4);

    /** The device reads the request of n bytes, then answers with the hex frame. */
    private static void answer(String path, int n, String hex) {
        Serial device = Serial.device(path);
        // Runs apart from the test so the request can be read while the code under test blocks on
        // its own read. An exception thrown here stays in this thread, so the test only sees a
        // poll time out.
        new Thread(() -> {
            try {
                InputStream in = device.getInputStream();
                for (int i = 0; i < n; i++) {
                    in.read();
                }
                device.getOutputStream().write(Utils.toBytes(hex));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Test
    public void idReaderDecodesTheCardNumber() throws Exception {
        ANT_ID_Reader reader = ANT_ID_Reader.getInstance();
        // The reader is a singleton, so `destroySerial` at the end frees the port for any later
        // test that uses it.
        reader.initSerial("/dev/ttyS3", events::add);
        // With `n` at 0 the frame goes out at once, without waiting for any request.
        answer("/dev/ttyS3", 0, "FFD1D1E0000012D687D2D2");
        Object card = events.poll(5, TimeUnit.SECONDS);
        // A truncated frame. The next poll must return the following card, so this frame must
        // produce no event and must not spoil the parsing of the frame after it.
        answer("/dev/ttyS3", 0, "D1D1E000AB");
        // Gives the truncated bytes time to be read on their own before the next frame is written.
        Thread.sleep(200);
        answer("/dev/ttyS3", 0, "FFD1D1E0000012D688D2D2");
        Object afterABrokenFrame = events.poll(5, TimeUnit.SECONDS);
        // Closing before the assertions releases the port even when an assertion then fails.
        reader.destroySerial();
        assertEquals(1234567L, card);
        assertEquals(1234568L, afterABrokenFrame);
    }

    @Test
    public void f10SensorDecodesTemperatureAndHumidity() {
        F10SensorUtil sensor = F10SensorUtil.getInstance();
        sensor.initSerial();
        // Started after `initSerial`. The thread waits for the 8 request bytes that
        // `getSensorData` sends, so the frame can't arrive before the request.
        answer("/dev/ttyHSL3", 8, "010304012C0258FFFF");
        float[] data = sensor.getSensorData();
        sensor.destroySerial();
        // Zero tolerance: both values must come out exact.
        assertArrayEquals(new float[]{30.0f, 60.0f}, data, 0f);
    }

    @Test
    public void irCalibrationReportsTheSensorsAnswer() throws Exception {
        Device.model("TPS980P");
        PosUtil posUtil = new PosUtil(RuntimeEnvironment.getApplication());
        PosUtil.AdjustIrCallback callback = new PosUtil.AdjustIrCallback() {
            public void adjusting() {
                events.add("adjusting");
            }

            public void adjustSuccess() {
                events.add("success");
            }

            public void adjustFail() {
                events.add("fail");
            }
        };
        posUtil.startAdjustIR("/dev/ttyS0", callback, 0);
        // This answer holds a longer frame and gives two callbacks in order: adjusting, then
        // success.
        answer("/dev/ttyS0", 4, "53FF36FF36FF4153FF4FFF4BFF41");
        Object first = events.poll(5, TimeUnit.SECONDS);
        Object second = events.poll(5, TimeUnit.SECONDS);
        posUtil.stopAdjustIR();
        // A second run after `stopAdjustIR` must start over and report adjusting again.
        posUtil.startAdjustIR("/dev/ttyS0", callback, 0);
        // Only the opening part of the earlier answer, so only the adjusting callback is awaited.
        answer("/dev/ttyS0", 4, "53FF36FF36FF41");
        Object again = events.poll(5, TimeUnit.SECONDS);
        posUtil.stopAdjustIR();
        assertEquals("adjusting", first);
        assertEquals("success", second);
        assertEquals("adjusting", again);
    }
}
