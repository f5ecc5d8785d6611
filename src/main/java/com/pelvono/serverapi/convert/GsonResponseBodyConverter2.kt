/*
 * Works like GsonResponseBodyConverter, but uses the injected Gson and a CustomResponse envelope
 * whose integer code decides success. Parse failures become ObjectException with the raw body, and
 * any code other than 1 becomes ApiException with msg.
 */
package com.pelvono.serverapi.convert

import com.pelvono.serverapi.data.CustomResponse
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.IOException
import java.lang.reflect.Type

internal class GsonResponseBodyConverter2<T > constructor(private val gson: Gson, private val type: Type) : Converter<ResponseBody, T> {

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T? {
        //返回string，或者其他
        val response = value.string()
        val msg: String
        try {
            val robotResponse: CustomResponse = gson.fromJson<CustomResponse>(response, CustomResponse::class.java)
            msg = robotResponse.msg
            val code = robotResponse.code
            // Only 1 counts as success; e.g. a code of 200 ends in ApiException.
            if (code == 1) {
                //这里是服务器的成功返回码，注意不要写成200了，json解析，会包含此字段
                return gson.fromJson(response, type)
            }
        } catch (e: Exception) {
            throw ObjectException(response)
        }
        throw ApiException(msg)
    }
}
