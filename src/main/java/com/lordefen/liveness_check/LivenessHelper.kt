/*
 * Wraps ArcSoft face engines to run liveness checks on camera frames and to match faces. Either
 * init overload first activates the SDK, at most once per stored preference flag, and then builds
 * its own set of engines. The orientation overload builds ftEngine, flEngine and frEngine. The
 * other overload builds faceEngine and irFaceEngine. Each check reads only one set, and returns
 * false or -1 when its engine is null. checkDFIr extracts a feature into a shared field that
 * compareFaceFeatureIR later compares, so checkDFIr must succeed first.
 */
package com.lordefen.liveness_check

import android.content.Context
import android.util.Log

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.LivenessInfo
import com.arcsoft.face.LivenessParam
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.lordefen.ocmlogger.OCMLogger

class LivenessHelper {

    /**
     * Video-mode engine with detection and recognition but no liveness; among the shown methods
     * only unInit touches it after init.
     */
    var ftEngine: FaceEngine? = null

    /**
     * 红外活体引擎
     */
    var irFaceEngine: FaceEngine? = null

    /**
     * Image-mode engine with IR liveness; checkDFIr uses it for detection, IR liveness and feature
     * extraction, and setThreshold sets its liveness threshold.
     */
    private var flEngine: FaceEngine? = null

    /**
     * Video-mode engine with both RGB and IR liveness; isPic runs liveness on it and
     * compareFaceFeatureIR compares features with it.
     */
    private var frEngine: FaceEngine? = null

    /** checkDFIr 提取的特征，供 compareFaceFeatureIR 比对 */
    private val faceFeature = FaceFeature()
    /**
     * A match needs a similarity strictly above this: 0.3 itself fails and 0.31 passes.
     */
    private val FACE_FEATURE_SCORE: Float = 0.3f

    /**
     * Passed as the second argument of each OCMLogger.write call in checkDFIr and
     * compareFaceFeatureIR; check's logging uses the one-argument form.
     */
    private val isWriteLog = true
    /**
     * When false, checkDFIr skips processIr and getIrLiveness and extracts the feature as soon as
     * it finds exactly one face.
     */
    var isCheckIRLiveness = true

    /**
     * Steps run in order: activation, then ftEngine, flEngine and frEngine. The first failing step
     * reports its code through onFail and returns, so the later engines stay null. onSuccess fires
     * only after all three return MOK and the threshold is applied.
     */
    fun init(
        context: Context,
        threshold: Float,
        orient: DetectFaceOrientPriority,
        callback: InitCallback
    ) {
        ftEngine = FaceEngine()
        var errorCode: Int? = -1;
        val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        // activeOnline runs only while the flag is unset; an already-activated result also counts
        // as success and stores the flag.
        if (!sp.getBoolean(activeKey, false)) {
            val activeCode = FaceEngine.activeOnline(context, APP_ID, SDK_KEY)
            if (activeCode != ErrorInfo.MOK && activeCode != ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
                callback.onFail("初始化失败 $activeCode")
                Log.i(TAG, "initEngine Fail! $activeCode")
                return
            } else {
                sp.edit().putBoolean(activeKey, true).apply()
            }
        }
        errorCode = ftEngine?.init(
            context,
            DetectMode.ASF_DETECT_MODE_VIDEO,
            orient,
            16,
            2,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION
        )

        Log.i(TAG, "initEngine Success init: $errorCode")
        if (errorCode != ErrorInfo.MOK) {
            callback.onFail("初始化失败 $errorCode")
            return
        }

        flEngine = FaceEngine()
        // Image mode and the IR liveness bit are what allow the processIr and getIrLiveness calls
        // on this engine in checkDFIr.
        errorCode = flEngine?.init(
            context,
            DetectMode.ASF_DETECT_MODE_IMAGE,
            orient,
            16,
            2,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_IR_LIVENESS
        )

        if (errorCode != ErrorInfo.MOK) {
            callback.onFail("ir活体初始化失败 $errorCode")
            return
        }

        frEngine = FaceEngine()
        // Apart from the mask, the 3 here is the only argument that differs from the flEngine and
        // ftEngine setups, which pass 2.
        errorCode = frEngine?.init(
            context,
            DetectMode.ASF_DETECT_MODE_VIDEO,
            orient,
            16,
            3,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_LIVENESS or FaceEngine.ASF_IR_LIVENESS
        )

        if (errorCode != ErrorInfo.MOK) {
            callback.onFail("ir frEngine初始化失败 $errorCode")
            return
        }

        setThreshold(threshold)
        callback.onSuccess()
    }

    /**
     * After the same activation step, creates faceEngine in video mode with RGB liveness over all
     * orientations, then irFaceEngine in image mode at 0-degree orientation only. As in the other
     * overload, a failure stops at that engine and reports through onFail.
     */
    fun init(context: Context, threshold: Float, callback: InitCallback) {
        faceEngine = FaceEngine()
        var errorCode: Int? = -1;
        val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        if (!sp.getBoolean(activeKey, false)) {
            val activeCode = FaceEngine.activeOnline(context, APP_ID, SDK_KEY)
            if (activeCode != ErrorInfo.MOK && activeCode != ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
                callback.onFail("初始化失败 $activeCode")
                Log.i(TAG, "initEngine Fail! $activeCode")
                return
            } else {
                sp.edit().putBoolean(activeKey, true).apply()
            }
        }
        errorCode = faceEngine?.init(
            context,
            DetectMode.ASF_DETECT_MODE_VIDEO,

            DetectFaceOrientPriority.ASF_OP_ALL_OUT,
            16,
            2,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_GENDER or FaceEngine.ASF_FACE3DANGLE or FaceEngine.ASF_LIVENESS
        )

        Log.i(TAG, "initEngine Success init: $errorCode")
        setThreshold(threshold)
        if (errorCode != ErrorInfo.MOK) {
            callback.onFail("初始化失败 $errorCode")
            return
        }

        // Only checkIR reads this engine, and only for face detection.
        irFaceEngine = FaceEngine()
        errorCode = irFaceEngine?.init(
            context,
            DetectMode.ASF_DETECT_MODE_IMAGE,
            DetectFaceOrientPriority.ASF_OP_0_ONLY,
            16,
            2,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_GENDER or FaceEngine.ASF_FACE3DANGLE or FaceEngine.ASF_IR_LIVENESS
        )

        if (errorCode != ErrorInfo.MOK) {
            callback.onFail("ir活体初始化失败 $errorCode")
            return
        }
        callback.onSuccess()
    }

    /**
     * Releases the engines of both init overloads.
     */
    fun unInit() {
        // Engines that were never created are null and skipped, so this may run after a partial
        // init.
        faceEngine?.unInit()
        irFaceEngine?.unInit()
        ftEngine?.unInit()
        flEngine?.unInit()
        frEngine?.unInit()
    }

    /**
     * Created by the three-argument init; check runs RGB liveness on it, and setThreshold updates
     * it.
     */
    private var faceEngine: FaceEngine? = null

    /**
     * Both LivenessParam values get the same number; for example 0.5f gives LivenessParam(0.5,
     * 0.5) on whichever of faceEngine and flEngine exist. frEngine is not updated here.
     */
    fun setThreshold(threshold: Float) {
        faceEngine?.setLivenessParam(LivenessParam(threshold, threshold))
        flEngine?.setLivenessParam(LivenessParam(threshold, threshold))
    }

    /**
     * Runs RGB liveness on one NV21 frame with frEngine and returns the liveness value of the
     * first result. It returns -1 when frEngine is null, when a step fails, or when no face is
     * found. Unlike check, it accepts several faces.
     */
    fun isPic(data: ByteArray, width: Int, height: Int): Int {
        val faceInfoList = ArrayList<FaceInfo>()
        val code1 =
            frEngine?.detectFaces(data, width, height, FaceEngine.CP_PAF_NV21, faceInfoList)
        if (code1 != null && code1 == ErrorInfo.MOK && !faceInfoList.isEmpty()) {
            val code2 =
                frEngine?.process(
                    data,
                    width,
                    height,
                    FaceEngine.CP_PAF_NV21,
                    faceInfoList,
                    FaceEngine.ASF_LIVENESS
                )

            if (code2 != null && code2 == ErrorInfo.MOK) {
                val irLiveness: ArrayList<LivenessInfo> = ArrayList<LivenessInfo>()
                val code3 = frEngine?.getLiveness(irLiveness)

                if (code3 != null && code3 == ErrorInfo.MOK && !faceInfoList.isEmpty()) {
                    return irLiveness[0].liveness
                }
            }

        }
        return -1
    }

    /**
     * Needs exactly one face in the NV21 frame. It then runs RGB liveness with faceEngine, and the
     * private check decides from the first result. Every earlier exit logs its reason and returns
     * false.
     */
    fun check(data: ByteArray, width: Int, height: Int): Boolean {
        val faceInfoList = ArrayList<FaceInfo>()
        val code1 =
            faceEngine?.detectFaces(data, width, height, FaceEngine.CP_PAF_NV21, faceInfoList)
        if (code1 == null || code1 != ErrorInfo.MOK || faceInfoList.isEmpty()) {
            OCMLogger.write("活体检测结果 : 没有人脸 $code1")
            return false
        }
        if (faceInfoList.size > 1) {
            OCMLogger.write("活体检测结果 : 检测到多张人脸")
            return false
        }

        // getLiveness below reads the result of this process call, so the order must stay.
        val code2 =
            faceEngine?.process(
                data,
                width,
                height,
                FaceEngine.CP_PAF_NV21,
                faceInfoList,
                FaceEngine.ASF_LIVENESS
            )

        if (code2 == null || code2 != ErrorInfo.MOK) {
            OCMLogger.write("活体检测结果 : 没有活体人脸 $code2")
            return false
        }

        val livenessInfo: ArrayList<LivenessInfo?> = ArrayList<LivenessInfo?>()
        val code3 = faceEngine?.getLiveness(livenessInfo)
        if (code3 == null || code3 != ErrorInfo.MOK || livenessInfo.isEmpty()) {
            OCMLogger.write("活体检测结果 : 没有活体信息 $code3")
            return false
        }

        return check(livenessInfo.firstOrNull())
    }



    /**
     * Only detects faces, using irFaceEngine with pixel format 3074 instead of NV21. True means at
     * least one face was found; no liveness is computed.
     */
    fun checkIR(data: ByteArray, width: Int, height: Int): Boolean {
        val faceInfoList = ArrayList<FaceInfo>()
        val code1 =
            irFaceEngine?.detectFaces(data, width, height, 3074, faceInfoList)
        if (code1 == null || code1 != ErrorInfo.MOK || faceInfoList.isEmpty()) {
            OCMLogger.write("IR活体检测结果: 没有人脸 $code1")
            return false
        }

        return true
    }

    /**
     * Needs exactly one face in the NV21 frame from flEngine. It then runs IR liveness, and only
     * on ALIVE extracts that face's feature into faceFeature for compareFaceFeatureIR. A false
     * result means no successful extraction took place in this call.
     */
    fun checkDFIr(data: ByteArray, width: Int, height: Int): Boolean {
        val faceInfoList = ArrayList<FaceInfo>()
        val code1 =
            flEngine?.detectFaces(data, width, height, FaceEngine.CP_PAF_NV21, faceInfoList)
        if (code1 == null || code1 != ErrorInfo.MOK || faceInfoList.isEmpty()) {
            return false
        }
        // faceInfoList.first() feeds extraction and processIr, so a frame with two faces is
        // rejected rather than picking one.
        if (faceInfoList.size > 1) {
            OCMLogger.write("ir活体检测失败 : list.size ${faceInfoList.size}", isWriteLog)
            return false
        }

        if (!isCheckIRLiveness) {
            val code =
                flEngine?.extractFaceFeature(
                    data,
                    width,
                    height,
                    FaceEngine.CP_PAF_NV21,
                    faceInfoList.first(),
                    faceFeature
                )
            if (code == null || code != ErrorInfo.MOK) {
                OCMLogger.write("IR活体检测: 特征码导出失败 $code", isWriteLog)
                return false
            }
            return true
        }

        // processIr must precede getIrLiveness, which reads what this call produced.
        val code2 =
            flEngine?.processIr(
                data,
                width,
                height,
                FaceEngine.CP_PAF_NV21,
                faceInfoList,
                FaceEngine.ASF_IR_LIVENESS
            )
        if (code2 == null || code2 != ErrorInfo.MOK) {
            OCMLogger.write("ir活体检测失败 : processIr $code2", isWriteLog)
            return false
        }

        val livenessInfoList: ArrayList<LivenessInfo> = ArrayList<LivenessInfo>()
        val code3 = flEngine?.getIrLiveness(livenessInfoList)
        if (code3 == null || code3 != ErrorInfo.MOK || livenessInfoList.isEmpty()) {
            OCMLogger.write(
                "ir活体检测失败 : code=$code3, livenessInfoList.isEmpty() ${livenessInfoList.isEmpty()}",
                isWriteLog
            )
            return false
        }

        // Only one face went in, so more than one liveness entry is rejected too.
        if (livenessInfoList.size > 1) {
            OCMLogger.write("ir活体检测失败 : ${livenessInfoList.size}", isWriteLog)
            return false
        }
        val info = livenessInfoList.first()
        // The text is only for the log; values other than ALIVE, NOT_ALIVE and -2 are logged as
        // unknown.
        val msg = when (info.liveness) {
            LivenessInfo.ALIVE -> "活体"
            LivenessInfo.NOT_ALIVE -> "不是活体"
            -2 -> "多张人脸"
            else -> "未知"
        }
        OCMLogger.write("ir活体检测结果 : $msg", isWriteLog)
        // Only ALIVE leads to extraction; NOT_ALIVE, -2 and any other value return false.
        if (info.liveness == LivenessInfo.ALIVE) {
            val code =
                flEngine?.extractFaceFeature(
                    data,
                    width,
                    height,
                    FaceEngine.CP_PAF_NV21,
                    faceInfoList.first(),
                    faceFeature
                )
            if (code == null || code != ErrorInfo.MOK) {
                OCMLogger.write("IR活体检测: 特征码导出失败 $code", isWriteLog)
                return false
            }
            return true
        }
        //ir活体检测失败
        return false
    }

    /**
     * Compares the feature stored by the last successful checkDFIr with faceFeature2, using
     * frEngine. It returns false when frEngine is null, when the code is not MOK, or when the
     * score does not exceed FACE_FEATURE_SCORE.
     */
    fun compareFaceFeatureIR(faceFeature2: FaceFeature): Boolean {
        val faceSimilar = FaceSimilar()
        val code =
            frEngine?.compareFaceFeature(faceFeature, faceFeature2, faceSimilar)
        OCMLogger.write("compareFaceFeatureIR: code -- $code, faceSimilar.score -- ${faceSimilar.score}", isWriteLog)
        return code != null && code == ErrorInfo.MOK && faceSimilar.score > FACE_FEATURE_SCORE
    }

    /**
     * A null input, as firstOrNull yields for an empty list, returns false; otherwise the method
     * logs a message and returns true only for ALIVE.
     */
    private fun check(livenessInfo: LivenessInfo?): Boolean {
        if (livenessInfo == null) return false

        val msg = when (livenessInfo.liveness) {
            LivenessInfo.ALIVE -> "活体"
            LivenessInfo.NOT_ALIVE -> "不是活体"
            -2 -> "多张人脸"
            else -> "未知"
        }
        OCMLogger.write("活体检测结果 : $msg")
        return livenessInfo.liveness == LivenessInfo.ALIVE
    }

    /**
     * Each init or active call ends in exactly one of these: onFail with a message holding the
     * failing SDK code, or onSuccess after every step passed.
     */
    interface InitCallback {
        fun onSuccess()
        fun onFail(msg: String)
    }

    companion object {
        private const val APP_ID = "YOUR_APP_ID"
        private const val SDK_KEY = "YOUR_SDK_KEY"

        /**
         * Key in the preference file named by TAG; true records a successful activation so later
         * calls skip activeOnline.
         */
        private const val activeKey = "LivenessHelper_activeKey"
        private val TAG = LivenessHelper::class.java.simpleName

        /**
         * Runs only the activation step that both init overloads share, without creating engines.
         * onSuccess follows when the flag is already set or activation returns MOK or
         * already-activated.
         */
        fun active(context: Context, callback: InitCallback) {
            var errorCode: Int = -1
            val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            if (!sp.getBoolean(activeKey, false)) {
                val activeCode = FaceEngine.activeOnline(context, APP_ID, SDK_KEY)
                if (activeCode != ErrorInfo.MOK && activeCode != ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
                    callback.onFail("初始化失败 $activeCode")
                    Log.i(TAG, "initEngine Fail! $activeCode")
                    return
                } else {
                    sp.edit().putBoolean(activeKey, true).apply()
                }
            }

            callback.onSuccess()
        }
    }
}
