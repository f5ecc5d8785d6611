/*
 * Builds Retrofit service proxies for a given host, all derived from one shared OkHttp client. The
 * shared client gets a 64 MiB disk cache in the app cache directory when a context is available at
 * first use. Each create call forks it with a request interceptor, body logging and per-call
 * timeouts, then adds the response converter and RxJava 3 call adapter.
 */
package com.pelvono.serverapi.network.util

import android.content.Context
import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.convert.ResponseConvertFactory
import com.pelvono.serverapi.data.ApiConfig
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

internal object ApiClientFactory {
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .apply {
            // Runs once, when the object is first accessed; if the weak context is null or already
            // cleared then, the client and every derived client have no disk cache.
            ApiConfig.weakContext?.get()?.let { context ->
                cache(buildCache(context))
            }
        }
        .build()

    private fun buildCache(context: Context): Cache {
        //磁盘的缓存
        return Cache(context.cacheDir, 64 * 1024 * 1024L)
    }

    inline fun <reified T : Any> create(
            apiHost: String,
            factory: Converter.Factory = ResponseConvertFactory.create()
    ): T {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        // newBuilder keeps the base client's cache and connection pool, so these additions apply
        // only to this service and don't change okHttpClient.
        val client = okHttpClient.newBuilder()
            .apply {
                addInterceptor(RequestInterceptor())
                addNetworkInterceptor(loggingInterceptor)
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(10, TimeUnit.SECONDS)
                writeTimeout(20, TimeUnit.SECONDS)
            }
            .build()

        return Retrofit.Builder()
            .apply {
                addConverterFactory(factory)
                addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                client(client)
                // apiHost must be a bare host without scheme; the trailing slash is required by
                // Retrofit's base URL check.
                baseUrl("https://${apiHost}/")
            }
            .build()
            .create(T::class.java)
    }
}
