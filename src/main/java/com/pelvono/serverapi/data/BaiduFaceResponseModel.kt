/*
 * Generic response wrapper: error code and message, log id, timestamp, typed result.
 */
package com.pelvono.serverapi.data

data class BaiduFaceResponseModel<T>(
    val error_code: Int,
    val error_msg: String,
    val log_id: Long,
    val result: T,
    val timestamp: Int
)
