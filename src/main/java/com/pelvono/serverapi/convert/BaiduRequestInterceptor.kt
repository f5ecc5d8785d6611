package com.pelvono.serverapi.convert

import com.lordefen.ocmlogger.OCMLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 百度请求拦截器: logs each call's address (which holds the token and file name) and its answer;
 * the body, which holds the picture, is not logged.
 */
class BaiduRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        OCMLogger.write("Baidu Request -- ${request.method} ${request.url}")
        val response = chain.proceed(request)
        OCMLogger.write("Baidu Response -- ${request.url.encodedPath}: ${response.peekBody(Long.MAX_VALUE).string()}")
        return response
    }
}
