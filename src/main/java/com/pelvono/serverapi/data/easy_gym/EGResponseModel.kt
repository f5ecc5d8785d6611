/*
 * Wraps a payload of any type with error code and message strings.
 */
package com.pelvono.serverapi.data.easy_gym

data class EGResponseModel<T>(val data:T, val error_code: String, val error_msg:String)
