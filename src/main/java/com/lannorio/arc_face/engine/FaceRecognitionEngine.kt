/*
 * Configures the base engine for image-mode recognition, overriding the mode, feature mask and
 * orientation so that only 0-degree faces are handled.
 */
package com.lannorio.arc_face.engine

import android.content.Context
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode

class FaceRecognitionEngine(context: Context): BaseFaceEngine(context) {

    // 只能进行image模式的
    override var detectMode: DetectMode = DetectMode.ASF_DETECT_MODE_IMAGE

    // 检测人脸, 人脸识别
    override var combinedMask: Int = 5

    // 识别只支持0度
    override var detectFaceOrientPriority: DetectFaceOrientPriority = DetectFaceOrientPriority.ASF_OP_0_ONLY
}
