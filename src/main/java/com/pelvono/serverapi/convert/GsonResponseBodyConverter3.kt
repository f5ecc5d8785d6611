/*
 * Uses the same flag check as GsonResponseBodyConverter, but with an injected Gson, so numbers in
 * Map fields follow whatever adapters the caller registered. A false flag throws ApiException with
 * msg, and any parse error throws ObjectException holding the raw body.
 */
package com.pelvono.serverapi.convert

import com.pelvono.serverapi.data.RobotResponse
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Converter
import java.lang.reflect.Type

/**
 * 自定义的Gson数据转换器
 */
internal class GsonResponseBodyConverter3<T> constructor(private val gson: Gson, private val type: Type) :
    Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody): T {
        val response = value.string()
        val msg: String
        try {
            val robotResponse: RobotResponse<*> = gson.fromJson<RobotResponse<*>>(response, RobotResponse::class.java)
            val code = robotResponse.msg.length
            msg = robotResponse.msg
            if (robotResponse.flag) {
                return gson.fromJson(response, type)
            }
        } catch (e: Exception) {
            throw ObjectException(response)
        }
        throw ApiException(msg)
    }
}
