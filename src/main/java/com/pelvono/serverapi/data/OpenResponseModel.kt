package com.pelvono.serverapi.data

/**
 * Open-platform reply: code 1 is success, otherwise msg tells why.
 */
data class OpenResponseModel<T>(val code: Int, val msg: String, val data: T)
