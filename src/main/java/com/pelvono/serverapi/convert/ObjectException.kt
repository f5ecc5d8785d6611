package com.pelvono.serverapi.convert

/**
 * JSON转对象异常
 */
class ObjectException constructor(message: String) : RuntimeException(message)
