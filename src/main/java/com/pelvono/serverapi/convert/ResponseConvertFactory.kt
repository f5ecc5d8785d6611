/*
 * Retrofit converter factory that sends every response type to GsonResponseBodyConverter, so every
 * response needs a RobotResponse envelope with a true flag. create() returns a new instance.
 */
package com.pelvono.serverapi.convert

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Retrofit数据转换工厂
 */
class ResponseConvertFactory : Converter.Factory() {

    /**
     * 返回数据响应转换器
     */
    override fun responseBodyConverter(
        type: Type?,
        annotations: Array<Annotation>?,
        retrofit: Retrofit?,
    ): Converter<ResponseBody, *>? {
        // A null type throws here through !!.
        return GsonResponseBodyConverter<Any>(type!!)
    }

    companion object {
        fun create(): ResponseConvertFactory = ResponseConvertFactory()
    }

}
