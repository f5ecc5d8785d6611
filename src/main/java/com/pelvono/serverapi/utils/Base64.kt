package com.pelvono.serverapi.utils

/**
 * Base64 text to the UTF-8 string it encodes.
 */
object Base64 {
    fun decode(str: String): String =
        String(android.util.Base64.decode(str, android.util.Base64.DEFAULT), Charsets.UTF_8)
}
