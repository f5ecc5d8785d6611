/*
 * Hashes a string with MD5, SHA-1 or SHA-256 and returns the digest as lowercase hex.
 * String.toByteArray() with no argument encodes as UTF-8, so equal strings always give the same
 * digest.
 */
package com.pelvono.serverapi.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object DigestUtils {
    // 摘要是通常是不可逆的

    // MD5 128位， 现在只用16进制来表示
    // SHA1 160位， 现在只用16进制来表示

    // 信息摘要的特征： 不可逆、定长、有雪崩效应。

    fun md5(str: String): String {
        val md = MessageDigest.getInstance("MD5")
        val result = md.digest(str.toByteArray())
        return toHex(result)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun sha1(str: String): String {
        val sha1 = MessageDigest.getInstance("SHA-1")
        val result = sha1.digest(str.toByteArray())
        return toHex(result)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun sha256(str: String): String {
        val sha256 = MessageDigest.getInstance("SHA-256")
        val result = sha256.digest(str.toByteArray())
        return toHex(result)
    }

    fun toHex(byteArray: ByteArray): String {
        val sb = StringBuilder()
        byteArray.forEach {
            // Masking with 0xFF turns a negative byte into 0..255 before hex conversion, e.g. -1
            // becomes 255 and prints "ff" rather than a sign-extended value.
            val value = it.toInt() and (0xFF)
            val hexStr = Integer.toHexString(value)
            // Single digits are left-padded, so 0x0A prints "0a" and the result is always two
            // characters per byte: 32 for MD5, 40 for SHA-1, 64 for SHA-256.
            if (hexStr.length == 1) {
                sb.append("0").append(hexStr)
            } else {
                sb.append(hexStr)
            }
        }
        return sb.toString()
    }
}
