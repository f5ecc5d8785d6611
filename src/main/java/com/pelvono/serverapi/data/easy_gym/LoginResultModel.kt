/*
 * Holds a login result as nested data classes: a token, two integer fields and device details with
 * an optional config.
 */
package com.pelvono.serverapi.data.easy_gym

data class LoginResultModel(val device: Device, val exp:Int, val iat:Int, val token:String) {

    data class Device(
        val brand_id:Int,
        val club_id:Int,
        val device_name:String,
        val device_no:String,
        val id:Int,
        val json_config: JsonConfig?,
        val mac_addr1:String,
        val mac_addr2:String,
        val type:Int,
        val group_name:String,
        val club_name:String,
        val locker_type:Int,
        val locker_count:Int,
        val locker_region:String,
        val locker_nums:String,
        val locker_price:Int
    ){
        /**
         * Only in_out and live are nullable here.
         */
        data class JsonConfig(
            val in_out:Int?,
            val live:Int?,
            val face_ratio:Float,
            val fill_light_1:Int
        )
    }
}
