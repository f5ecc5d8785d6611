package com.pelvono.serverapi.exception

/**
 * 请求Token失败的异常信息
 */
class TokenException : Throwable() {


}
