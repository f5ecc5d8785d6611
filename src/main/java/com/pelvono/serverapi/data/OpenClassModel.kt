/*
 * Immutable record tying a class to a member and a pt entry; class_num is its only Int.
 */
package com.pelvono.serverapi.data

data class OpenClassModel(
    val class_id: String,
    val class_name: String,
    val class_num: Int,
    val class_status: String,
    val class_time: String,
    val member_id: String,
    val member_name: String,
    val pt_id: String,
    val pt_name: String
)
