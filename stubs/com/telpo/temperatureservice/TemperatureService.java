/*
 * Every measurement here comes from the fixed reading given to the constructor, not from a sensor.
 * Besides the factor, the temperature is multiplied by the setTemScale proportion, and reset puts
 * both back to 1. Every thermal grid is a 4 by 4 array filled with the reading.
 */
package com.telpo.temperatureservice;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.RemoteException;

import com.common.thermalimage.CalibrationCallBack;
import com.common.thermalimage.DistanceInfo;
import com.common.thermalimage.HotImageCallback;
import com.common.thermalimage.HotImageData;
import com.common.thermalimage.HotImageDataCallback;
import com.common.thermalimage.ITemperatureService;
import com.common.thermalimage.LargePerspectiveData;
import com.common.thermalimage.TemInfo;
import com.common.thermalimage.TemperatureBigData;
import com.common.thermalimage.TemperatureBitmapData;
import com.common.thermalimage.TemperatureData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Telpo temperature service (package com.telpo.temperatureservice): the binder
 * it hands out. It measures the surface temperature and the ambient temperature it is given;
 * the body temperature is that reading times the factor, which setFactor or a calibration
 * against a reference (gun) temperature sets.
 */
public class TemperatureService extends ITemperatureService.Stub {
    private static final int GRID = 4;

    private final float reading;
    private final int[] modules;
    private float ambient;
    private float factor = 1f;
    private float scale = 1f;
    private float distance;

    public TemperatureService(float reading, float ambient, int... modules) {
        this.reading = reading;
        this.ambient = ambient;
        this.modules = modules;
    }

    private float[][] grid() {
        float[][] grid = new float[GRID][GRID];
        for (float[] row : grid) {
            Arrays.fill(row, reading);
        }
        return grid;
    }

    private TemperatureData measure(float dis) {
        distance = dis;
        TemperatureData data = new TemperatureData();
        data.setTemperatureNoCorrect(reading);
        data.setTemperature(reading * factor * scale);
        data.setDistance_compensate(new float[0]);
        data.setSourse(grid());
        Map<String, String> map = new HashMap<>();
        map.put("environmentTem", String.valueOf(ambient));
        map.put("distance", String.valueOf(dis));
        data.setMap(map);
        return data;
    }

    @Override
    public void reset() {
        factor = 1f;
        scale = 1f;
    }

    @Override
    public void catchLog() {
    }

    @Override
    public void calibrationTem_DAT(CalibrationCallBack callBack) throws RemoteException {
        calibrationTem_DATfromGun(36.5f, callBack);
    }

    @Override
    public void calibrationTem_DATfromGun(float temFromGun, CalibrationCallBack callBack) throws RemoteException {
        callBack.onCalibrating();
        if (reading <= 0) {
            callBack.onFail("no reading");
            return;
        }
        factor = temFromGun / reading;
        callBack.onSuccess();
    }

    @Override
    public boolean setFactor(float factor) {
        this.factor = factor;
        return true;
    }

    @Override
    public String getFactor() {
        return String.valueOf(factor);
    }

    @Override
    public TemperatureData getDataAndBitmap(boolean isPalm, HotImageCallback callback) {
        return measure(distance);
    }

    @Override
    public TemperatureData getDataAndBitmapByFix(float temRecord, boolean isPalm, HotImageCallback callback) {
        return measure(distance);
    }

    @Override
    public TemperatureData getDataAndBitmap_fastMode_distance(boolean isPalm, float temRecord, boolean needDistance, HotImageCallback callback) {
        return measure(distance);
    }

    @Override
    public TemperatureData getDataAndBitmap_fastMode_distance_frames(boolean fastmode, float dis, int savenum, boolean isTrackFollow, HotImageCallback callback) {
        return measure(dis);
    }

    @Override
    public TemperatureData getDataAndBitmap_rect_distance_frames(Rect rect, float dis, int savenum, HotImageCallback callback) {
        return measure(dis);
    }

    @Override
    public TemperatureData getDataAndBitmap_distance_type(float dis, int type, boolean isTrackFollow, HotImageCallback callback) {
        return measure(dis);
    }

    @Override
    public void getDataSourse(int type, HotImageDataCallback callback) throws RemoteException {
        HotImageData data = new HotImageData();
        data.setSourse(grid());
        callback.thermalImage(data);
    }

    @Override
    public void changeSampleTemRecord(float sampleTem) {
        factor = sampleTem / reading;
    }

    @Override
    public int[] getUsingModule() {
        return modules;
    }

    @Override
    public void setTemScale(float proportion) {
        scale = proportion;
    }

    @Override
    public void set90614EnvirTem(float temp) {
        ambient = temp;
    }

    @Override
    public LargePerspectiveData getLargePerspectiveData() {
        LargePerspectiveData data = new LargePerspectiveData();
        data.setSourse(grid());
        return data;
    }

    @Override
    public DistanceInfo getDistanceInfo() {
        DistanceInfo info = new DistanceInfo();
        Map<String, String> map = new HashMap<>();
        map.put("distance", String.valueOf(distance));
        info.setMap(map);
        return info;
    }

    @Override
    public TemperatureBigData TP53getData_Distance(Rect[] rect, int distance) {
        this.distance = distance;
        return TP53getData(rect);
    }

    @Override
    public TemperatureBigData TP53getData(Rect[] rect) {
        TemperatureBigData data = new TemperatureBigData();
        data.setAmt(reading * factor * scale);
        data.setEmvirTem(ambient);
        List<float[]> list = new ArrayList<>();
        for (Rect r : rect) {
            list.add(new float[]{r.left, r.top, r.right, r.bottom, reading * factor * scale});
        }
        data.setTemInfoList(list);
        data.setOriginData(new byte[0]);
        return data;
    }

    @Override
    public TemperatureBitmapData TP53createBitmap(Rect[] rect, List<TemInfo> data, byte[] bg, int length) {
        TemperatureBitmapData bitmapData = new TemperatureBitmapData();
        bitmapData.setBitmap(Bitmap.createBitmap(GRID, GRID, Bitmap.Config.ARGB_8888));
        return bitmapData;
    }

    @Override
    public String getVendorCompensate(int len) {
        return String.valueOf(factor);
    }
}
