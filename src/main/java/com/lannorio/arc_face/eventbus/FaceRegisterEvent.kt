package com.lannorio.arc_face.eventbus

// 人脸注册相关事件
class FaceRegisterEvent {
    // 注册人脸卡
    var cardNo: String = ""
}
