/*
 * Detects faces in each NV21 preview frame and keeps only the widest face, provided it is large
 * enough relative to the frame width. It then computes that face's 3D angle and rejects it when
 * the head is turned too far. onPreviewFrame runs these steps in order and shares faceInfoList
 * with keepMaxFace inside the faceEngine lock; the caller receives either a copy of the list or
 * null.
 */
package com.lannorio.arc_face.engine

import android.content.Context
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.Face3DAngle
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceInfo
import com.lannorio.arc_face.manager.ArcConfigManager

class FaceTrackEngine(context: Context): BaseFaceEngine(context) {

    val faceInfoList = ArrayList<FaceInfo>()
    private val ANGLE_LIMIT = 30f                // 最大角度限制

    // 检测人脸, 3D角度
    override var combinedMask: Int = 33

    /**
     * Only the first angle is tested. Pitch and yaw must lie within plus or minus 30 inclusive, so
     * a yaw of 30.0 passes and 30.5 fails; roll is logged but not checked. An empty list fails.
     */
    fun faceAngleTip(face3dList: List<Face3DAngle>): Boolean {
        val firstAngle = face3dList.firstOrNull() ?: return false
        val pitch = firstAngle.pitch
        val roll = firstAngle.roll
        val yaw = firstAngle.yaw
        Log.i(TAG, "pitch:$pitch,roll:$roll,yaw:$yaw")
        if (pitch > ANGLE_LIMIT || pitch < -ANGLE_LIMIT
            || yaw > ANGLE_LIMIT || yaw < -ANGLE_LIMIT
        ) {
            return false
        }
        return true
    }

    // 2050: NV21格式, 32: 3D角度
    fun onPreviewFrame(nv21: ByteArray, width: Int, height: Int): List<FaceInfo>? {
        // faceInfoList is reused for every frame, so it is cleared, refilled and copied under the
        // engine's lock, which unInitEngine also holds.
        synchronized(faceEngine) {
            faceInfoList.clear()
            var ret = faceEngine.detectFaces(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfoList)
            if (ret != ErrorInfo.MOK) {
                return null
            }
            if (faceInfoList.isNullOrEmpty()) {
                return null
            }
            // 保留最大的人脸
            keepMaxFace(width)

            ret = faceEngine.process(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfoList, FaceEngine.ASF_FACE3DANGLE)
            if (ret != ErrorInfo.MOK) {
                return null
            }
            val face3dList = ArrayList<Face3DAngle>()
            ret = faceEngine.getFace3DAngle(face3dList)
            if (ret != ErrorInfo.MOK) {
                return null
            }
            // 查看最大人脸的角度
            if (!faceAngleTip(face3dList)) {
                return null
            }
            return ArrayList(faceInfoList)
        }
    }

    /**
     * 获取最大，且足够大的人脸
     */
    private fun keepMaxFace(width: Int) {
        // faceInfoList must be non-empty here, which onPreviewFrame ensures. On a tie the earlier
        // face is kept, because the comparison is strict.
        var maxFaceInfo = faceInfoList[0]
        for (it in faceInfoList) {
            if (it.rect.width() > maxFaceInfo.rect.width()) {
                maxFaceInfo = it
            }
        }
        faceInfoList.clear()
        if (maxFaceInfo.rect.width() <= 0) {
            return
        }
        // A face is kept when frame width divided by face width is at most picLevel. With a 640
        // pixel frame and picLevel 16, a 40 pixel face gives 16 and stays, while a 32 pixel face
        // gives 20 and is dropped.
        val picLevel = width.toFloat() / maxFaceInfo.rect.width()
        if (picLevel <= ArcConfigManager.picLevel) {
            faceInfoList.add(maxFaceInfo)
        }
    }
}
