/*
 * Adds shared form parameters, a sign, a token and timestamps to POST requests, logs the request
 * and response through OCMLogger, and returns the response. All of its state lives in the global
 * ApiConfig. requestParams supplies the extra fields and has "t" removed after each call, token
 * drives the Authorization header, and writeRequest and writeResponse choose how much is logged.
 * Requests with other methods are only logged.
 */
package com.pelvono.serverapi.convert

import android.os.Build
import android.util.Log
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.utils.DigestUtils
import com.lordefen.ocmlogger.OCMLogger
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.nio.charset.Charset
import java.util.Calendar

/**
 * 请求拦截器
 */
class RequestInterceptor : Interceptor {
    private val TAG: String = "RequestInterceptor"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val builder: Request.Builder = request.newBuilder()
        val method = request.method
        var content = "Request Info -- " + request.url + " - MODEL=" + Build.MODEL + " - Authorization: " +
                (if (ApiConfig.token.isNotEmpty()) "***" else "")
        if (method.equals("POST")) {
            val formBodyBuilder = FormBody.Builder()
            // A configured "t" wins; otherwise current Unix seconds are used, e.g. 1234567890123
            // ms gives "1234567890".
            val time: String = ApiConfig.requestParams["t"]
                ?: (Calendar.getInstance().timeInMillis / 1000).toString()
            val key: String = ApiConfig.requestParams["key"] ?: ""
            val bodyString = bodyToString(request.body)

            // 请求体中已有的参数不重复添加
            ApiConfig.requestParams.forEach { (t, u) ->
                if (!"&$bodyString".contains("&$t="))
                    // Prefixing "&" lets the first field match too; e.g. body "a=1&t=5" becomes
                    // "&a=1&t=5", so a shared "t" is skipped.
                    formBodyBuilder.add(t, u)
            }
            val sign: String? = ApiConfig.requestParams["sign"]
            if (sign.isNullOrEmpty())
                // The sign is the MD5 of key, an underscore and time, and is added only when
                // requestParams has no non-empty sign.
                formBodyBuilder.add("sign", DigestUtils.md5(key + "_" + time))
            //添加公共参数
            if (!"&$bodyString".contains("&token="))
                formBodyBuilder.add("token", key)
            if (!"&$bodyString".contains("&time="))
                formBodyBuilder.add("time", time)
            if (!"&$bodyString".contains("&t="))
                formBodyBuilder.add("t", time)
            formBodyBuilder.add("MODEL", Build.MODEL)
            // 请求日志
            val postParams =bodyString +
                    (if (bodyString.isNotEmpty()) "&" else "") + bodyToString(
                formBodyBuilder.build()
            )
            builder.method(request.method, formBodyBuilder.build())
            // The Authorization header is added only on this POST branch.
            if (ApiConfig.token.isNotEmpty()) {
                builder.addHeader("Authorization", ApiConfig.token)
            }
            // Replaces the FormBody set by method() with postParams, which is the original body
            // followed by the added fields as one url-encoded string.
            builder.post(
                RequestBody.create(
                    "application/x-www-form-urlencoded".toMediaTypeOrNull(),
                    postParams
                )
            )
            // Only the first field containing image= is replaced by a placeholder; if there is
            // none, the full params are logged in either branch.
            if (!ApiConfig.writeRequest || postParams.contains("image=")) {
                val realParam: String? = postParams.split("&").firstOrNull { it.contains("image=") }
                content += "\nPOST params: ${realParam?.let { postParams.replace(it, "image=图片不写日志") } ?: postParams}"
            } else {
                content += "\nPOST params: $postParams"
            }
        }
        OCMLogger.write(content)

        request = builder.build()
        val response = chain.proceed(request)
        // 请求的响应
        val body = response.body ?: return response
        val source = body.source()
        // Loading the whole body into the source buffer and reading a clone leaves the original
        // bytes for the Retrofit converter.
        source.request(Long.MAX_VALUE)
        val buffer = source.buffer
        // For URLs containing GetFingerPTAndMember, or for any response when writeResponse is off,
        // OCMLogger gets a placeholder while Logcat still gets the full text.
        if (!ApiConfig.writeResponse || request.url.toString().contains("GetFingerPTAndMember")) {
            OCMLogger.write("Response Info -- url: " + request.url + "\nresponse: 内容太多，就不写日志了")
            Log.i(TAG, "intercept: Response Info -- url: " + request.url + "\nresponse: " + buffer.clone()
                .readString(Charset.forName("UTF-8")))
        } else {
            OCMLogger.write("Response Info -- url: " + request.url + "\nresponse: " + buffer.clone()
                .readString(Charset.forName("UTF-8")))
        }
        // 内存清理
        ApiConfig.requestParams.remove("t")
        return response
    }

    /**
     * Serializes a body to UTF-8 text; null gives an empty string and an IOException gives the
     * literal "did not work".
     */
    private fun bodyToString(request: RequestBody?): String {
        try {
            val buffer = Buffer()
            return if (request != null) {
                request.writeTo(buffer)
                buffer.readUtf8()
            } else {
                ""
            }
        } catch (e: IOException) {
            return "did not work"
        }

    }
}
