package com.pelvono.serverapi.data

/**
 * score is a Double while the ids and user_info stay Strings.
 */
data class BaiduUserModel(
    val group_id: String,
    val score: Double,
    val user_id: String,
    val user_info: String
)
