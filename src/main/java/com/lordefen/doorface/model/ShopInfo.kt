package com.lordefen.doorface.model

/**
 * Register reply: the shop and this terminal's settings.
 */
data class ShopInfo(
    val shop_id: String,
    val shop_name: String,
    val brakemachine_no: String,
    val equip_type: String?,
    val inner_outer: String?,
    val pic_level: Float,
    val fill_light_1: Int
)
