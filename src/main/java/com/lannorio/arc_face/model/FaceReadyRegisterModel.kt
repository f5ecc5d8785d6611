/*
 * Holds a BGR24 image with its width and height, a registration name and the face detected in it;
 * bgr24 and faceInfo may be null, and the generated equals compares the array by reference.
 */
package com.lannorio.arc_face.model

import com.arcsoft.face.FaceInfo

data class FaceReadyRegisterModel(
    /**
     * BGR24的数据
     */
    val bgr24 : ByteArray?,
    /**
     * 图片宽度
     */
    val width: Int,
    /**
     * 图片高度
     */
    val height: Int,
    /**
     * 注册名称
     */
    val name: String,
    /**
     * 人脸检测信息
     */
    var faceInfo: FaceInfo?
)
