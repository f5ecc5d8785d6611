/*
 * Holds a two-dimensional float grid and moves it through a Parcel as a row count followed, for
 * each row, by an explicit length and writeFloatArray. readFromParcel checks each count before
 * allocating and replaces sourse only after every row has been read.
 */
package com.common.thermalimage;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * 测温原始数据
 */
public class LargePerspectiveData implements Parcelable {

    private static final String TAG = "LargePerspectiveData";
    /**
     * Package-private, so classes in this package can read and replace the grid without the
     * setter.
     */
    float[][] sourse;

    public float[][] getSourse() {
        return sourse;
    }

    public void setSourse(float[][] sourse) {
        this.sourse = sourse;
    }

    public LargePerspectiveData() {
    }

    public LargePerspectiveData(Parcel source) {
        readFromParcel(source);
    }

    public static final Creator<LargePerspectiveData> CREATOR = new Creator<LargePerspectiveData>() {
        public LargePerspectiveData createFromParcel(Parcel source) {
            return new LargePerspectiveData(source);
        }

        public LargePerspectiveData[] newArray(int size) {
            return new LargePerspectiveData[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two rows of 3 are written as count 2, then for each row 3, writeFloatArray's own 3, and
        // the values. A null or empty array is written as count 0.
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
            // A failure anywhere in this block is caught below. The stack trace is printed and
            // sourse stays as it was, which is null for an object created from a Parcel.
            int sourseTempLen = source.readInt();
            Log.i(TAG,"readInt sourseTempLen="+sourseTempLen);
            checkArrayLength(source, sourseTempLen);
            float[][] fs = new float[sourseTempLen][];
            for (int i = 0; i < sourseTempLen; i++) {
                int sourseint = source.readInt();
                // Checked before allocating: a row length of 500 with only 200 unread bytes throws
                // BadParcelableException, which the catch absorbs.
                checkArrayLength(source, sourseint);
                float[] fss = new float[sourseint];
                // The explicit row length and the one writeFloatArray stored must match, or
                // readFloatArray throws.
                source.readFloatArray(fss);
                fs[i] = fss;
            }
            sourse = fs;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounds a count by the number of unread bytes; negative counts fail too.
     */
    private static void checkArrayLength(Parcel source, int length) {
        if (length < 0 || length > source.dataAvail()) {
            throw new BadParcelableException("bad array length " + length);
        }
    }
}
