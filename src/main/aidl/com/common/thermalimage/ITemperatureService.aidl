package com.common.thermalimage;

import android.graphics.Rect;
import com.common.thermalimage.CalibrationCallBack;
import com.common.thermalimage.DistanceInfo;
import com.common.thermalimage.HotImageCallback;
import com.common.thermalimage.HotImageDataCallback;
import com.common.thermalimage.LargePerspectiveData;
import com.common.thermalimage.TemInfo;
import com.common.thermalimage.TemperatureBigData;
import com.common.thermalimage.TemperatureBitmapData;
import com.common.thermalimage.TemperatureData;

interface ITemperatureService {
    void reset();
    void catchLog();
    void calibrationTem_DAT(CalibrationCallBack callBack);
    void calibrationTem_DATfromGun(float temFromGun, CalibrationCallBack callBack);
    boolean setFactor(float factor);
    String getFactor();
    TemperatureData getDataAndBitmap(boolean isPalm, HotImageCallback callback);
    TemperatureData getDataAndBitmapByFix(float temRecord, boolean isPalm, HotImageCallback callback);
    TemperatureData getDataAndBitmap_fastMode_distance(boolean isPalm, float temRecord, boolean needDistance, HotImageCallback callback);
    TemperatureData getDataAndBitmap_fastMode_distance_frames(boolean fastmode, float dis, int savenum, boolean isTrackFollow, HotImageCallback callback);
    TemperatureData getDataAndBitmap_rect_distance_frames(in Rect rect, float dis, int savenum, HotImageCallback callback);
    TemperatureData getDataAndBitmap_distance_type(float dis, int type, boolean isTrackFollow, HotImageCallback callback);
    void getDataSourse(int type, HotImageDataCallback callback);
    void changeSampleTemRecord(float sampleTem);
    int[] getUsingModule();
    void setTemScale(float proportion);
    void set90614EnvirTem(float temp);
    LargePerspectiveData getLargePerspectiveData();
    DistanceInfo getDistanceInfo();
    TemperatureBigData TP53getData_Distance(in Rect[] rect, int distance);
    TemperatureBigData TP53getData(in Rect[] rect);
    TemperatureBitmapData TP53createBitmap(in Rect[] rect, in List<TemInfo> data, in byte[] bg, int length);
    String getVendorCompensate(int len);
}
