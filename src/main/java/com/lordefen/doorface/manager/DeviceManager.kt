/*
 * Derives per-device camera, rotation, font and face-orientation settings from
 * android.os.Build.MODEL. The deviceType getter matches the model name to one of four device
 * types, and each setting function maps that type to a value through an exhaustive when.
 * deviceType is recomputed on every read, so every setting call repeats the model check, and any
 * unmatched model gets the ZHT500 values.
 */
package com.lordefen.doorface.manager

import com.arcsoft.face.enums.DetectFaceOrientPriority
import java.util.Locale

object DeviceManager {

    /**
     * Adding a constant makes every when below fail to compile until it gets a branch.
     */
    enum class DeviceType {
        TPS980S,
        ZHT500,
        ZHT800A5,
        F8P
    }

    /**
     * ZHT500 reverses the camera ids: RGB is 1 and IR is 0, while the other types use RGB 0 and IR
     * 1.
     */
    fun rgbCameraId(): Int {
        return when (deviceType) {
            DeviceType.TPS980S -> 0
            DeviceType.ZHT500 -> 1
            DeviceType.ZHT800A5 -> 0
            DeviceType.F8P -> 0
        }
    }

    fun irCameraId(): Int {
        return when (deviceType) {
            DeviceType.TPS980S -> 1
            DeviceType.ZHT500 -> 0
            DeviceType.ZHT800A5 -> 1
            DeviceType.F8P -> 1
        }
    }

    /**
     * Only TPS980S returns 1.
     */
    fun mirror(): Int {
        return when (deviceType) {
            DeviceType.TPS980S -> 1
            DeviceType.ZHT500 -> 0
            DeviceType.ZHT800A5 -> 0
            DeviceType.F8P -> 0
        }
    }

    /**
     * For ZHT800A5 this gives 0f while agree gives 90, so the two values can differ.
     */
    fun rotate(): Float {
        return when (deviceType) {
            DeviceType.TPS980S -> 90f
            DeviceType.ZHT500 -> 90f
            DeviceType.ZHT800A5 -> 0f
            DeviceType.F8P -> 270f
        }
    }

    fun agree(): Int {
        return when (deviceType) {
            DeviceType.TPS980S -> 90
            DeviceType.ZHT500 -> 90
            DeviceType.ZHT800A5 -> 90
            DeviceType.F8P -> 270
        }
    }

    /**
     * Only ZHT800A5 is scaled, to 1.3.
     */
    fun fontScale(): Double {
        return when (deviceType) {
            DeviceType.TPS980S -> {
                1.0
            }
            DeviceType.ZHT500 -> {
                1.0
            }
            DeviceType.ZHT800A5 -> {
                1.3
            }
            DeviceType.F8P -> {
                1.0
            }
        }
    }

    /**
     * F8P alone uses 270, matching its agree value.
     */
    fun orientPriority(): DetectFaceOrientPriority {
        return when (deviceType) {
            DeviceType.TPS980S -> DetectFaceOrientPriority.ASF_OP_90_ONLY
            DeviceType.ZHT500 -> DetectFaceOrientPriority.ASF_OP_90_ONLY
            DeviceType.ZHT800A5 -> DetectFaceOrientPriority.ASF_OP_90_ONLY
            DeviceType.F8P -> DetectFaceOrientPriority.ASF_OP_270_ONLY
        }
    }

    /**
     * Checks run in order. TPS980 and F8P are case-insensitive substring tests, but ZH800-a5 needs
     * exact equality. For example, "ZH800-A5" fails the exact test and falls through to ZHT500.
     */
    val deviceType: DeviceType
        get() {
            return if ((android.os.Build.MODEL).uppercase(Locale.getDefault()).contains("TPS980")) {
                DeviceType.TPS980S
            } else if (android.os.Build.MODEL == "ZH800-a5") {
                DeviceType.ZHT800A5
            } else if ((android.os.Build.MODEL).uppercase(Locale.getDefault()).contains("F8P")) {
                DeviceType.F8P
            } else {
                DeviceType.ZHT500
            }
        }

}
