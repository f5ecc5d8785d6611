/*
 * Carries a two-dimensional float grid through a Parcel row by row. writeToParcel writes the row
 * count, then for each row its length and the row as a float array. readFromParcel reads the same
 * sequence and checks each count against the bytes left before allocating.
 */
package com.common.thermalimage;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class HotImageData  implements Parcelable {

    private static final String TAG = TemperatureData.class.getSimpleName();
    /**
     * Rows may differ in length, since each row's length is written separately.
     */
    private float[][] sourse;

    public HotImageData() {
    }

    public HotImageData(Parcel source) {
        readFromParcel(source);
    }

    public float[][] getSourse() {
        return sourse;
    }

    public void setSourse(float[][] sourse) {
        this.sourse = sourse;
    }

    public static final Creator<HotImageData> CREATOR = new Creator<HotImageData>() {
        public HotImageData createFromParcel(Parcel source) {
            return new HotImageData(source);
        }

        public HotImageData[] newArray(int size) {
            return new HotImageData[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null or empty grid is written as count 0 and read back as an empty grid.
        if (sourse != null &&  sourse.length > 0) {
            Log.i(TAG,"writeInt sourse.length="+ sourse.length);
            dest.writeInt( sourse.length);
            for (int i = 0; i < sourse.length; i++) {
                dest.writeInt(sourse[i].length);
                dest.writeFloatArray(sourse[i]);
            }
        } else {
            dest.writeInt(0);
        }

    }

    public void readFromParcel(Parcel source) {
        try {
            // A corrupt or misaligned count makes checkArrayLength throw. The catch below logs it,
            // and sourse keeps its previous value, which is null for an object built from a
            // Parcel.
            int sourseTempLen = source.readInt();
            Log.i(TAG,"readInt sourseTempLen="+sourseTempLen);
            checkArrayLength(source, sourseTempLen);
            float[][] fs = new float[sourseTempLen][];
            for (int i = 0; i < sourseTempLen; i++) {
                int sourseint = source.readInt();
                checkArrayLength(source, sourseint);
                float[] fss = new float[sourseint];
                // readFloatArray reads the row's own length prefix again and throws if it differs
                // from fss.length, so the two lengths written for each row must agree.
                source.readFloatArray(fss);
                fs[i] = fss;
            }
             // Assigned only after every row is read, so a failure midway never leaves a partly
             // filled grid.
             sourse = fs;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects negative counts and counts larger than the number of unread bytes; for example, 10
     * rows with 8 bytes left throws.
     */
    private static void checkArrayLength(Parcel source, int length) {
        if (length < 0 || length > source.dataAvail()) {
            throw new BadParcelableException("bad array length " + length);
        }
    }
}
