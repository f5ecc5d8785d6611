/*
 * Immutable record of card, contact, name and icon fields, with is_bind held as an Int.
 */
package com.pelvono.serverapi.data

data class CodeUserInfoModel(
    val card_no: String,
    val code: Int,
    val interface_id: Int,
    val mobile: String,
    val name: String,
    val icon1: String,
    val is_bind: Int
)
