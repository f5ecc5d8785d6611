/*
 * Holds a token reply: access and refresh tokens, expiry, scope and session values.
 */
package com.pelvono.serverapi.data

data class BaiduAuthModel(
    val access_token: String,
    val expires_in: Int,
    val refresh_token: String,
    val scope: String,
    val session_key: String,
    val session_secret: String
)
