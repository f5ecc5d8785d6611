package com.pelvono.serverapi.data

/**
 * score is a Double while the ids stay Strings. A cloud search fills user_id (the card number)
 * and score; the back-end search fills card_no and score.
 */
data class BaiduUserModel(
    val user_id: String,
    val score: Double,
    val card_no: String,
    val mobile: String
)
