/*
 * Immutable member record: card name and number, mobile, name and an Int owner_type.
 */
package com.pelvono.serverapi.data

data class MemberModel(
    val card_name: String,
    val card_no: String,
    val mobile: String,
    val name: String,
    val owner_type: Int
)
