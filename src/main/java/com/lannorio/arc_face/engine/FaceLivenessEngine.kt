/*
 * Runs a liveness check on one already detected face in an NV21 frame, using IR or RGB processing
 * according to isIR, and reports true only when the engine marks that face alive.
 */
package com.lannorio.arc_face.engine

import android.content.Context
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.LivenessInfo
import com.arcsoft.face.enums.DetectMode

class FaceLivenessEngine(context: Context): BaseFaceEngine(context) {

    // 只能进行image模式的
    override var detectMode: DetectMode = DetectMode.ASF_DETECT_MODE_IMAGE

    // 功能组合参数
    override var combinedMask: Int = 1184

    // 2050: NV21格式, 1024: IR活体, 128: RGB活体
    fun livenessCheck(faceInfo: FaceInfo, nv21: ByteArray, width: Int, height: Int, isIR: Boolean): Boolean {
        // The process call and the liveness read hold the faceEngine lock together, so another
        // frame's process cannot come between them.
        val faceLivenessInfoList: MutableList<LivenessInfo> = ArrayList()
        // synchronized is inline, so the return false inside it leaves livenessCheck and releases
        // the lock; ret holds the result of the liveness read.
        val ret = synchronized(faceEngine) {
            val processed = if (isIR) {
                faceEngine.processIr(nv21, width, height, FaceEngine.CP_PAF_NV21, listOf(faceInfo), FaceEngine.ASF_IR_LIVENESS)
            } else {
                faceEngine.process(nv21, width, height, FaceEngine.CP_PAF_NV21, listOf(faceInfo), FaceEngine.ASF_LIVENESS)
            }
            if (processed != ErrorInfo.MOK) {
                return false
            }
            if (isIR) {
                faceEngine.getIrLiveness(faceLivenessInfoList)
            } else {
                faceEngine.getLiveness(faceLivenessInfoList)
            }
        }
        if (ret != ErrorInfo.MOK) {
            return false
        }
        // Only the first entry is checked, which matches the single face passed in; any failed
        // step or empty result yields false.
        if (faceLivenessInfoList.isNullOrEmpty()) {
            return false
        }

        return faceLivenessInfoList[0].liveness == LivenessInfo.ALIVE
    }
}
