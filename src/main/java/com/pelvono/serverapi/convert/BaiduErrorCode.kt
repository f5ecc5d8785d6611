package com.pelvono.serverapi.convert

/**
 * 错误码
 */
object BaiduErrorCode
