package com.lannorio.arc_face.model

import com.arcsoft.face.FaceFeature

/**
 * 1:N search result: the matched name (card number) and its similarity, 0..1.
 */
class CompareResult(val userName: String, val similar: Float) {
    var faceFeature = FaceFeature()
}
