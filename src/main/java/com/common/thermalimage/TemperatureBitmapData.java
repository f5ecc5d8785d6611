/*
 * Sends a Bitmap through a Parcel as PNG bytes. writeToParcel compresses the bitmap and writes a
 * length and then the byte array. readFromParcel checks that length, reads the bytes and decodes
 * them back into a Bitmap.
 */
package com.common.thermalimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

/**
 * 测温数据
 */
public class TemperatureBitmapData implements Parcelable {


    private Bitmap bitmap;

    public TemperatureBitmapData() {
    }

    public TemperatureBitmapData(Parcel source) {
        readFromParcel(source);
    }

    public static final Creator<TemperatureBitmapData> CREATOR = new Creator<TemperatureBitmapData>() {
        public TemperatureBitmapData createFromParcel(Parcel source) {
            return new TemperatureBitmapData(source);
        }

        public TemperatureBitmapData[] newArray(int size) {
            return new TemperatureBitmapData[size];
        }
    };

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap mbitmap) {
        bitmap = mbitmap;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (bitmap != null) {
            // PNG is lossless and ignores the quality argument, so 0 does not lower image quality.
            bitmap.compress(Bitmap.CompressFormat.PNG,0, baos);
            byte[] bytes = baos.toByteArray();//将字节流换成字节数组
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
        } else {
            // A null bitmap still writes a zero length and an empty array, so the reader finds the
            // same layout; decoding zero bytes gives null, so a null bitmap comes back as null.
            dest.writeInt(0);
            dest.writeByteArray(new byte[0]);
        }
    }
    public void readFromParcel(Parcel source) {
        int length = source.readInt();
        if (length < 0 || length > source.dataAvail()) {
            throw new BadParcelableException("bad array length " + length);
        }
        byte[] bytes = new byte[length];
        // Throws if the length stored by writeByteArray differs from the length read above.
        source.readByteArray(bytes);
        // Returns null when the bytes cannot be decoded.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

}
