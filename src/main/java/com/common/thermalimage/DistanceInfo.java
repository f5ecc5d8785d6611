/*
 * Carries a string-to-string map through a Parcel with Parcel's writeMap and readMap.
 */
package com.common.thermalimage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * 测温距离信息
 */

public class DistanceInfo implements Parcelable {
    private Map<String, String> map;

    public static final Creator<DistanceInfo> CREATOR = new Creator<DistanceInfo>() {
        public DistanceInfo createFromParcel(Parcel source) {
            return new DistanceInfo(source);
        }

        public DistanceInfo[] newArray(int size) {
            return new DistanceInfo[size];
        }
    };


    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        // Stores the caller's map itself, so later changes the caller makes to it show through
        // getMap.
        this.map = map;
    }

    public DistanceInfo() {
    }

    public DistanceInfo(Parcel source) {
        readFromParcel(source);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The map is always written, so that readFromParcel stays aligned; a null map is written as -1
     * and read back as an empty map.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(map);
    }

    public void readFromParcel(Parcel source) {
        // If reading throws, the stack trace is printed and the earlier map stays in place.
        try {
            // A fresh map on each read, so reading replaces the previous contents instead of
            // merging into them.
            Map<String, String> map = new HashMap<String, String>();
            source.readMap(map, TemperatureData.class.getClassLoader());
            setMap(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
