/*
 * Retrofit converter factory that hands every response type, whatever its annotations, to
 * EGGsonResponseBodyConverter; create() just builds a new instance.
 */
package com.pelvono.serverapi.convert

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Retrofit数据转换工厂
 */
class EGResponseConvertFactory : Converter.Factory() {

    /**
     * 返回数据响应转换器
     */
    override fun responseBodyConverter(
        type: Type?,
        annotations: Array<Annotation>?,
        retrofit: Retrofit?,
    ): Converter<ResponseBody, *>? {
        // A null type throws here through !!.
        return EGGsonResponseBodyConverter<Any>(type!!)
    }

    companion object {
        fun create(): EGResponseConvertFactory = EGResponseConvertFactory()
    }

}
