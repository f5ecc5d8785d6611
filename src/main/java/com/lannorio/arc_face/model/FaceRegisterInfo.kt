package com.lannorio.arc_face.model

/**
 * One registered feature; name is the feature file name, the face_no.
 */
class FaceRegisterInfo(val featureData: ByteArray, val name: String) {
    // face_no is the card number, or "<card_no>_<i>" for a member's later faces
    val cardNo: String
        get() = name.replace(Regex("_\\d+$"), "")
}
