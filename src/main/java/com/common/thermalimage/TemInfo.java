/*
 * Wraps a single float array and sends it through a Parcel as an explicit length followed by
 * writeFloatArray, which stores the length again; readFromParcel reads both back in that order.
 */
package com.common.thermalimage;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class TemInfo implements Parcelable {


    private float[] teminfo;

    public float[] getTeminfo() {
        return teminfo;
    }

    public void setTeminfo(float[] teminfo) {
        this.teminfo = teminfo;
    }

    public TemInfo() {
    }

    public TemInfo(Parcel source) {
        readFromParcel(source);
    }

    public static final Creator<TemInfo> CREATOR = new Creator<TemInfo>() {
        public TemInfo createFromParcel(Parcel source) {
            return new TemInfo(source);
        }

        public TemInfo[] newArray(int size) {
            return new TemInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // teminfo must be set before writing; readFromParcel reads this length first to size the
        // target array.
        dest.writeInt(teminfo.length);
        dest.writeFloatArray(teminfo);
    }

    public void readFromParcel(Parcel source) {
        int lens = source.readInt();
        // No catch surrounds this check, so BadParcelableException propagates to the caller of
        // createFromParcel.
        if (lens < 0 || lens > source.dataAvail()) {
            throw new BadParcelableException("bad array length " + lens);
        }
        float[] teminfoss= new float[lens];
        // Throws if the length stored by writeFloatArray differs from lens.
        source.readFloatArray(teminfoss);
        teminfo = teminfoss;
    }
}
