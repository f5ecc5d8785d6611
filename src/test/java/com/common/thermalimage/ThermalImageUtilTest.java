/*
 * Checks `ThermalImageUtil` against a `TemperatureService` bound in the same process. `connect`
 * registers the service for the bind intent, builds the util and runs the main looper so the
 * connection completes. Readings, the environment value, the module array and calibration all come
 * from that one service instance. Separate tests check that `release` unbinds through the context
 * the util was given, and that the parcelable data classes read back exactly what they write.
 */
package com.common.thermalimage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Parcel;


import com.telpo.temperatureservice.TemperatureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThermalImageUtilTest {
    private final List<String> events = new ArrayList<>();

    private ThermalImageUtil connect(float reading) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.telpo.action.temperature").setPackage("com.telpo.temperatureservice");
        // Any `bindService` with this action and package now gets this service. Its arguments
        // include the reading and 25 for the environment, and its last value, 19, comes back as
        // `getUsingModule()[2]`.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.telpo.temperatureservice", "TemperatureService"),
                new TemperatureService(reading, 25f, 0, 0, 19));
        ThermalImageUtil util = new ThermalImageUtil(app, new ThermalImageUtil.ThermalImageListener() {
            public void onThermalImageInitSuccess() {
                events.add("connected");
            }

            public void onThermalDeath() {
            }
        });
        // Delivers the connection callback, which adds "connected", before the util is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return util;
    }

    @Test
    public void temperatureAndItsMapComeFromTheService() {
        ThermalImageUtil util = connect(36.2f);
        // A failure would add its message to `events`, which the later list check rules out.
        TemperatureData data = util.getDataAndBitmap(50f, 5, false, new HotImageCallback.Stub() {
            public void getTemperatureBimapData(TemperatureBitmapData data) {
            }

            public void onTemperatureFail(String msg) {
                events.add(msg);
            }
        });
        // Calibration reports back before the next line runs, since `events` is checked without
        // running the looper.
        util.calibrationTem_DAT(37.0f, new CalibrationCallBack.Stub() {
            public void onSuccess() {
                events.add("calibrated");
            }

            public void onCalibrating() {
            }

            public void onFail(String info) {
                events.add(info);
            }
        });
        assertEquals(List.of("connected", "calibrated"), events);
        assertEquals(36.2f, data.getTemperature(), 0.001f);
        // The environment value 25f becomes "25.0" in the map.
        assertEquals("25.0", data.getMap().get("environmentTem"));
        assertEquals(19, util.getUsingModule()[2]);
        // After calibrating to 37.0 the service reports 37.0 instead of the first reading of 36.2.
        assertEquals(37.0f, util.getDataAndBitmap(false, null).getTemperature(), 0.001f);
        util.release();
    }

    @Test
    public void eachInstanceUnbindsThroughItsOwnContext() {
        // Only registers the service for binding; the util it returns is not used.
        connect(36.2f);
        List<String> unbound = new ArrayList<>();
        // Each util gets its own recording context, so the list shows which context did the
        // unbinding.
        ThermalImageUtil first = new ThermalImageUtil(recording("first", unbound));
        new ThermalImageUtil(recording("second", unbound));
        first.release();
        assertEquals(List.of("first"), unbound);
    }

    private static ContextWrapper recording(String name, List<String> unbound) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void unbindService(ServiceConnection connection) {
                unbound.add(name);
                super.unbindService(connection);
            }
        };
    }

    @Test
    public void emptyReadingsKeepTheParcelAligned() {
        Parcel parcel = Parcel.obtain();
        // Empty objects are written first and read back in the same order. If any of them read
        // more or fewer items than they wrote, the `TemperatureData` after them and the trailing 7
        // would come back wrong.
        new DistanceInfo().writeToParcel(parcel, 0);
        new HotImageData().writeToParcel(parcel, 0);
        new LargePerspectiveData().writeToParcel(parcel, 0);
        TemperatureData reading = new TemperatureData();
        reading.setTemperature(36.5f);
        reading.writeToParcel(parcel, 0);
        parcel.writeInt(7);
        // Rewinds so the reads start from the beginning.
        parcel.setDataPosition(0);
        new DistanceInfo(parcel);
        new HotImageData(parcel);
        new LargePerspectiveData(parcel);
        assertEquals(36.5f, new TemperatureData(parcel).getTemperature(), 0f);
        assertEquals(7, parcel.readInt());
        // Returns the parcel to its pool.
        parcel.recycle();
    }
}
