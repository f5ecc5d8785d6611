/*
 * Converts a response body by reading a RobotResponse envelope and, when its flag is true, parsing
 * the same text into the requested type with a Gson that uses GsonUtil.MapTypeAdapter. Any
 * exception while parsing, including in the second parse, becomes ObjectException with the raw
 * body.
 */
package com.pelvono.serverapi.convert

import com.pelvono.serverapi.data.RobotResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Converter
import java.lang.reflect.Type

/**
 * 自定义的Gson数据转换器
 */
internal class GsonResponseBodyConverter<T>(private val type: Type) :
    Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T {
        val response = value.string()
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(
                object : TypeToken<Map<String, Any?>?>() {}.type, GsonUtil.MapTypeAdapter()
            )
            .create()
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
        // Reached only when flag is false; it sits outside the try, so it is not turned into
        // ObjectException.
        throw ApiException(msg)
    }
}
