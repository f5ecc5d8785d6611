/*
 * In-process listener, not a binder interface, for a received grid or a failure message.
 */
package com.common.thermalimage;

/***
 * 高温图像数据监听。
 */

public interface HotImageDataListener {
    //温度数据
    void thermalImage(HotImageData mhotImageData);
    void onTemperatureFail(String temperatureFail);
}
