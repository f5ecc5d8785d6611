/*
 * Carries a thermal temperature reading across Android process boundaries as a Parcelable:
 * calibrated and uncorrected values, a compensation value, an anomaly flag, a compensation array,
 * a string map and a two-dimensional float grid. writeToParcel and readFromParcel must handle
 * fields in exactly the same order, because a Parcel is read back sequentially. Each array is
 * preceded by an extra count, which the reader checks against the remaining bytes before
 * allocating. CREATOR builds instances through the Parcel constructor, which delegates to
 * readFromParcel.
 */
package com.common.thermalimage;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TemperatureData implements Parcelable {
    private static final String TAG = "TemperatureData";
    private float temperature;//已校准 绝对温度
    private float temperatureNoCorrect;//原始温度
    private float compensation_value;//距离校准值
    private boolean unusualTem;//面板气温异常
    private float distance_compensate[];

    public float[][] getSourse() {
        return sourse;
    }

    public void setSourse(float[][] sourse) {
        this.sourse = sourse;
    }

    /**
     * Rows may differ in length, because each row's length is written and read separately.
     */
    private float sourse[][];

    public TemperatureData() {
    }

    /**
     * Used by CREATOR, so the read order in readFromParcel defines the wire format together with
     * writeToParcel.
     */
    public TemperatureData(Parcel parcel) {
        readFromParcel(parcel);
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTemperatureNoCorrect() {
        return temperatureNoCorrect;
    }

    public void setTemperatureNoCorrect(float temperatureNoCorrect) {
        this.temperatureNoCorrect = temperatureNoCorrect;
    }

    public float getCompensation_value() {
        return compensation_value;
    }

    public void setCompensation_value(float compensation_value) {
        this.compensation_value = compensation_value;
    }

    public boolean isUnusualTem() {
        return unusualTem;
    }

    public void setUnusualTem(boolean unusualTem) {
        this.unusualTem = unusualTem;
    }

    public float[] getDistance_compensate() {
        return distance_compensate;
    }

    public void setDistance_compensate(float[] distance_compensate) {
        this.distance_compensate = distance_compensate;
    }

    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(temperature);
        parcel.writeFloat(temperatureNoCorrect);
        parcel.writeFloat(compensation_value);
        parcel.writeInt(isUnusualTem() ? 1 : 0);
        // This count comes before writeFloatArray's own length prefix, so the reader can size the
        // array that readFloatArray fills. Both counts must match.
        // An unset array is written as an empty one.
        parcel.writeInt(distance_compensate == null ? 0 : distance_compensate.length);
        parcel.writeFloatArray(distance_compensate == null ? new float[0] : distance_compensate);
        // Always written so that readFromParcel stays aligned; a null map is written as -1
        parcel.writeMap(map);
        // A null or zero-row grid is written as a count of 0, so the reader gets an empty grid
        // rather than null.
        if (sourse != null && sourse.length > 0) {
            Log.i(TAG, "writeInt sourse.length=" + sourse.length);
            parcel.writeInt(sourse.length);
            for (int j = 0; j < sourse.length; j++) {
                // Each row is written as its own count followed by the array, so readFromParcel
                // can size every row independently.
                parcel.writeInt(sourse[j].length);
                parcel.writeFloatArray(sourse[j]);
            }
        } else {
            parcel.writeInt(0);
        }
    }

    public void readFromParcel(Parcel parcel) {
        this.temperature = parcel.readFloat();
        this.temperatureNoCorrect = parcel.readFloat();
        this.compensation_value = parcel.readFloat();
        // Any nonzero value reads as true, matching the 1 or 0 that writeToParcel writes.
        this.unusualTem = parcel.readInt() != 0;
        // This read sits outside the try block, so an invalid count here propagates
        // BadParcelableException to the caller.
        int len = readArrayLength(parcel);

        float[] array = new float[len];

        parcel.readFloatArray(array);
        this.distance_compensate = array;
        // If the map or grid cannot be read, the exception is only printed, and the fields not yet
        // assigned keep their previous values, which are null on a fresh instance.
        try {
            HashMap<String, String> readMap = new HashMap<String, String>();
            parcel.readMap(readMap, TemperatureData.class.getClassLoader());
            map = readMap;
            int sourseTempLen = readArrayLength(parcel);
            Log.i(TAG, "readInt sourseTempLen=" + sourseTempLen);
            float[][] temSourse = new float[sourseTempLen][];
            for (int i = 0; i < sourseTempLen; i++) {
                int itemLen = readArrayLength(parcel);
                float[] itemSourse = new float[itemLen];
                parcel.readFloatArray(itemSourse);
                temSourse[i] = itemSourse;
            }
            this.sourse = temSourse;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int readArrayLength(Parcel parcel) {
        int length = parcel.readInt();
        // Each float takes 4 bytes, so the count cannot exceed the remaining bytes divided by 4.
        // For example, with 40 bytes left a count of 10 passes and 11 is rejected. A negative
        // count is rejected too.
        if (length < 0 || length > parcel.dataAvail() / 4) {
            throw new BadParcelableException("Invalid array length " + length);
        }
        return length;
    }

    /**
     * Android uses this to rebuild instances when unparcelling, and uses newArray to allocate
     * typed arrays of the given size.
     */
    public static final Creator<TemperatureData> CREATOR = new Creator<TemperatureData>() {
        @Override
        public TemperatureData createFromParcel(Parcel parcel) {
            return new TemperatureData(parcel);
        }

        @Override
        public TemperatureData[] newArray(int i) {
            return new TemperatureData[i];
        }
    };

}
