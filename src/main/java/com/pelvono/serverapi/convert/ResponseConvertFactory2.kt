package com.pelvono.serverapi.convert

import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Retrofit数据转换工厂: code/msg/log_id replies (GsonResponseBodyConverter2)
 */
class ResponseConvertFactory2 : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type?,
        annotations: Array<Annotation>?,
        retrofit: Retrofit?,
    ): Converter<ResponseBody, *>? {
        return GsonResponseBodyConverter2<Any>(Gson(), type!!)
    }

    companion object {
        fun create(): ResponseConvertFactory2 = ResponseConvertFactory2()
    }
}
