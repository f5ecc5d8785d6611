/*
 * Pairs a detected face's FaceInfo with its tracking ID.
 */
package com.lannorio.arc_face.model

import com.arcsoft.face.FaceInfo

data class FacePreviewInfo(
    var faceInfo: FaceInfo,
    /**
     * 人脸追踪ID
     * */
    var trackId : Int
)
