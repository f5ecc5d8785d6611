/*
 * Recognises the hardware model from `Build.MODEL` and supplies per-device camera and display
 * settings. Every getter calls `getDeviceType` again and switches over all four enum values, so
 * adding a device type requires a branch in each `when`.
 */
package com.lannorio.arc_face.manager

import android.os.Build
import com.arcsoft.face.enums.DetectFaceOrientPriority
import java.util.Locale

object DeviceManager {

    /**
     * When this is non-null it replaces the per-device value returned by `rotate()`. Other getters
     * ignore it.
     */
    var defRotate: Float? = null

    enum class DeviceType {
        TPS980S,
        ZHT500,
        ZHT800A5,
        F8P,
    }

    /**
     * Each device gives the RGB and IR cameras different ids. Only ZHT500 puts RGB on camera 1.
     */
    fun rgbCameraId(): Int {
        return when (getDeviceType()) {
            DeviceType.TPS980S -> 0
            DeviceType.ZHT500 -> 1
            DeviceType.ZHT800A5 -> 0
            DeviceType.F8P -> 0
        }
    }

    fun irCameraId(): Int {
        return when (getDeviceType()) {
            DeviceType.TPS980S -> 1
            DeviceType.ZHT500 -> 0
            DeviceType.ZHT800A5 -> 1
            DeviceType.F8P -> 1
        }
    }

    /**
     * Only TPS980S returns 1 here.
     */
    fun mirror(): Int {
        return when (getDeviceType()) {
            DeviceType.TPS980S -> 1
            DeviceType.ZHT500 -> 0
            DeviceType.ZHT800A5 -> 0
            DeviceType.F8P -> 0
        }
    }

    fun rotate(): Float {

        // For example, `defRotate` = 180F returns 180 on any device, while null on F8P returns
        // 270.
        return defRotate ?: when (getDeviceType()) {
            DeviceType.TPS980S -> 90F
            DeviceType.ZHT500 -> 90F
            DeviceType.ZHT800A5 -> 0F
            DeviceType.F8P -> 270F
        }
    }

    /**
     * This matches `rotate()` except on ZHT800A5, where it gives 90 against 0, and it is not
     * affected by `defRotate`.
     */
    fun agree(): Int {
        return when (getDeviceType()) {
            DeviceType.TPS980S -> 90
            DeviceType.ZHT500 -> 90
            DeviceType.ZHT800A5 -> 90
            DeviceType.F8P -> 270
        }
    }

    fun fontScale(): Double {
        return when (getDeviceType()) {
            DeviceType.TPS980S -> 1.0
            DeviceType.ZHT500 -> 1.0
            DeviceType.ZHT800A5 -> 1.3
            DeviceType.F8P -> 1.0
        }
    }

    fun orientPriority(): DetectFaceOrientPriority {
        return when (DeviceManager.getDeviceType()) {
            DeviceManager.DeviceType.TPS980S -> DetectFaceOrientPriority.ASF_OP_90_ONLY
            DeviceManager.DeviceType.ZHT500 -> DetectFaceOrientPriority.ASF_OP_ALL_OUT
            DeviceManager.DeviceType.ZHT800A5 -> DetectFaceOrientPriority.ASF_OP_ALL_OUT
            DeviceManager.DeviceType.F8P -> DetectFaceOrientPriority.ASF_OP_270_ONLY
        }
    }

    /**
     * The checks run in order and the first substring match wins. A model such as "tps980s-x"
     * uppercases to contain "TPS980" and gives TPS980S, and any unmatched model falls through to
     * ZHT500.
     */
    fun getDeviceType(): DeviceType {
        if (Build.MODEL.uppercase(Locale.getDefault()).contains("TPS980")) {
            return DeviceType.TPS980S
        } else if (Build.MODEL.uppercase(Locale.ROOT).contains("ZH800-A5")) {
            return DeviceType.ZHT800A5
        } else if (Build.MODEL.uppercase(Locale.getDefault()).contains("F8P")) {
            return DeviceType.F8P
        }
        return DeviceType.ZHT500
    }
}
