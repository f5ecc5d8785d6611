/*
 * Wraps one FaceEngine instance. initEngine passes the open configuration properties, which
 * subclasses override, to init and reports the result through ResultCallback. setThreshold adjusts
 * liveness thresholds, and unInitEngine releases the engine. The faceEngine object also serves as
 * the lock that subclasses and unInitEngine share, so releasing cannot overlap a frame being
 * processed.
 */
package com.lannorio.arc_face.engine

import android.content.Context
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.LivenessParam
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.manager.DeviceManager

open class BaseFaceEngine(private val context: Context) {

    protected val TAG = this.javaClass.simpleName

    // 人脸检测模式
    open var detectMode = DetectMode.ASF_DETECT_MODE_VIDEO

    // 人脸检测方向
    open var detectFaceOrientPriority: DetectFaceOrientPriority = DeviceManager.orientPriority()

    // 最小人脸比例
    open var detectFaceScaleVal = 16

    // 最多检测人脸数
    open var detectFaceMaxNum = 5

    // 功能组合参数
    open var combinedMask: Int = FaceEngine.ASF_FACE_DETECT

    // 人脸引擎
    val faceEngine = FaceEngine()

    /**
     * The properties are read through their overridable getters, so a subclass's values are used.
     * The callback fires before the message is logged; on failure the message carries the error
     * code and the class name.
     */
    open fun initEngine(callback: ResultCallback) {
        val errorCode = faceEngine.init(
            context,
            detectMode,
            detectFaceOrientPriority,
            detectFaceScaleVal,
            detectFaceMaxNum,
            combinedMask
        )
        var tips = "初始化成功, ${this.javaClass.simpleName}"
        if (errorCode != ErrorInfo.MOK) {
            tips = "初始化失败: ${errorCode}, ${this.javaClass.simpleName}"
            callback.onFail(tips)
        } else {
            callback.onSuccess()
        }
        OCMLogger.write(tips)
    }

    open fun unInitEngine() {
        synchronized(faceEngine) {
            kotlin.runCatching {
                val code = faceEngine.unInit()
                Log.i(TAG, "unInitEngine: $code")
            }.onFailure {
                it.printStackTrace()
            }
        }
    }

    /**
     * The same threshold is passed as both arguments of LivenessParam.
     */
    fun setThreshold(threshold: Float) {
        faceEngine.setLivenessParam(LivenessParam(threshold, threshold))
    }

    interface ResultCallback {
        fun onFail(msg: String)
        fun onSuccess()
    }
}
