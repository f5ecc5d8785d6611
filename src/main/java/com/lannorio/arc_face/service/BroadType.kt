package com.lannorio.arc_face.service

enum class BroadType(val typeValue: Int) {
    REGISTER_SUCCESS_ACTION(2), // 人脸注册完成
    REGISTER_FAIL_ACTION(4), // 人脸注册失败
    DOWNLOAD_FILE_OVER_ACTION(5), // 下载图片完成
    DOWNLOAD_FILE_DONE_ACTION(6), // 下载图片完成
    DOWNLOAD_START_ACTION(7), // 下载逻辑
    REGISTER_START_ACTION(8), // 注册逻辑
    DOWNLOAD_SERVER_START_ACTION(9), // 从服务端下载逻辑开始
    DOWNLOAD_SERVER_DONE_ACTION(10), // 从服务端下载逻辑成功
    DOWNLOAD_SERVER_FAIL_ACTION(11), // 从服务端下载逻辑失败

    REGISTER_FILE_OVER_ACTION(12), // 处理图片完成

    MQTT_LOST_RECONNECT(13), // MQTT重连逻辑

    SYNC_INCREMENT_DONE_ACTION(14), // 增量更新的完成时间记录完成

    SYNC_EMPTY_DONE_ACTION(15), // 底库数据为空，人脸同步实时完成

}
