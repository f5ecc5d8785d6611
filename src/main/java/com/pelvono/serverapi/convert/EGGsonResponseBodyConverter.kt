/*
 * Converts a Retrofit response body by first reading it as an EGResponseModel envelope, then
 * either parsing the same text into the requested type or throwing based on error_code. A new Gson
 * with GsonUtil.MapTypeAdapter is built on every call.
 */
package com.pelvono.serverapi.convert

import com.pelvono.serverapi.data.easy_gym.EGResponseModel
import com.pelvono.serverapi.exception.TokenException
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Converter
import java.lang.reflect.Type

/**
 * 自定义的Gson数据转换器
 */
internal class EGGsonResponseBodyConverter<T>(private val type: Type) :
    Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T {
        val response = value.string()
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(
                object : TypeToken<Map<String, Any?>?>() {}.type, GsonUtil.MapTypeAdapter()
            )
            .create()
        var robotResponse: EGResponseModel<*>
        try {
            // The body can be read only once, so the saved string is parsed twice; a failed
            // envelope parse becomes ObjectException carrying the raw text.
            robotResponse = gson.fromJson(response, EGResponseModel::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            throw ObjectException(response)
        }
        val code = robotResponse.error_code
        val msg = robotResponse.error_msg
        // Codes are compared as strings: "0" succeeds, "2" or "3" raise TokenException, and any
        // other value raises ApiException with error_msg.
        if (code == "0") {
            return gson.fromJson<T>(response, type)
        } else if (code == "2" || code == "3") {
            throw TokenException()
        } else {
            throw ApiException(msg)
        }
    }
}
