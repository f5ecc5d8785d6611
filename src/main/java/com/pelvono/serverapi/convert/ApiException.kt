package com.pelvono.serverapi.convert

/**
 * 出错，API异常
 */
class ApiException constructor(message: String) : RuntimeException(message) {
}
