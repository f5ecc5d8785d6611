// Stand-in for android_extend (no served package): one camera preview frame and what the
// listener's onPreview made of it.
package com.guo.android_extend.widget;

public class CameraFrameData {
    private final int width, height, format;
    private final byte[] data;
    private final long timestamp;
    private Object params;

    public CameraFrameData(int width, int height, int format, byte[] data, long timestamp) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.data = data;
        this.timestamp = timestamp;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getFormat() { return format; }

    public byte[] getData() { return data; }

    public long getTimestamp() { return timestamp; }

    public Object getParams() { return params; }

    public void setParams(Object params) { this.params = params; }
}
