/*
 * Response record of an Int code and a message; only log_id may be null.
 */
package com.pelvono.serverapi.data

data class CustomResponse(
    val code: Int,
    val log_id: String?,
    val msg: String
)
