/*
 * Bundles two floats, a raw byte buffer and a list of float arrays for transfer through a Parcel.
 * The constructor that takes a Parcel reads exactly the sequence writeToParcel writes: amt,
 * emvirTem, the byte length, the byte array with its own length, then the list. Changing the order
 * on either side misaligns every field after the change.
 */
package com.common.thermalimage;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 测温数据
 */
public class TemperatureBigData implements Parcelable {
    private float amt;

    public byte[] getOriginData() {
        return originData;
    }

    public void setOriginData(byte[] originData) {
        this.originData = originData;
    }

    private float emvirTem;
    /**
     * The list travels through writeList and readList, which tag each element with its type.
     */
    private List<float[]> temInfoList;
    private byte[] originData;

    public float getAmt() {
        return amt;
    }

    public void setAmt(float amt) {
        this.amt = amt;
    }

    public float getEmvirTem() {
        return emvirTem;
    }

    public void setEmvirTem(float emvirTem) {
        this.emvirTem = emvirTem;
    }

    public List<float[]> getTemInfoList() {
        return temInfoList;
    }

    public void setTemInfoList(List<float[]> temInfoList) {
        this.temInfoList = temInfoList;
    }

    public TemperatureBigData() {
    }

    public TemperatureBigData(Parcel source) {
        amt = source.readFloat();
        emvirTem = source.readFloat();

        int length = source.readInt();
        // Rejects a negative length, or one above the number of unread bytes, before the buffer is
        // allocated.
        if (length < 0 || length > source.dataAvail()) {
            throw new BadParcelableException("bad array length " + length);
        }
        byte[] bytes = new byte[length];
        // Throws if the length stored by writeByteArray differs from the one read above.
        source.readByteArray(bytes);

        originData = bytes;
        List<float[]> temInfos = new ArrayList<>();
        // Always yields a non-null list, filled from the entries after the byte data.
        source.readList(temInfos, Float[].class.getClassLoader());
        temInfoList = temInfos;
    }

    public static final Creator<TemperatureBigData> CREATOR = new Creator<TemperatureBigData>() {
        public TemperatureBigData createFromParcel(Parcel source) {
            return new TemperatureBigData(source);
        }

        public TemperatureBigData[] newArray(int size) {
            return new TemperatureBigData[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(amt);
        dest.writeFloat(emvirTem);
        // originData must be non-null here; its length goes ahead of writeByteArray so the reader
        // can size the array first.
        dest.writeInt(originData.length);
        dest.writeByteArray(originData);
        dest.writeList(temInfoList);
    }

}
