package com.pelvono.base.bean

/**
 * Terminal info from GetEquipmentInfo, read by ApiConfig.setup.
 */
data class EquipmentInfoBean(
        val shop_id: Int,
        val shop_name: String,
        val brakemachine_no: String,
        val live_mode: Int
)
