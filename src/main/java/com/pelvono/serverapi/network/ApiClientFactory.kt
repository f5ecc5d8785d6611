/*
 * Builds Retrofit service proxies for HTTPS hosts, all derived from one shared OkHttpClient. The
 * object's initializer runs on first access and sets up that base client once. Every create
 * overload copies it with newBuilder, adds RequestInterceptor, optional logging and timeouts, then
 * wraps it in a new Retrofit with an RxJava3 call adapter. The overloads differ only in timeout (a
 * fixed 10 seconds or a given value) and converter (ResponseConvertFactory,
 * ResponseConvertFactory2 or one the caller supplies). ApiConfig.weakContext must hold a live
 * context before this object is first touched, or the base client is built without cache or the
 * custom socket factory for the rest of the process.
 */
package com.pelvono.serverapi.network

import android.content.Context
import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.convert.ResponseConvertFactory
import com.pelvono.serverapi.convert.ResponseConvertFactory2
import com.pelvono.serverapi.data.ApiConfig
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

/**
 * 百度API网络访问构造工厂
 */
object ApiClientFactory {
    /**
     * Public because the public inline create functions below are inlined into callers and may
     * only reference public members; clients derived from it with newBuilder share its connection
     * pool and dispatcher.
     */
    val okHttpClient: OkHttpClient

    private fun buildCache(context: Context): Cache {
        // 64 * 1024 * 1024 = 67,108,864 bytes (64 MiB), computed as an Int, which fits, then
        // widened to Long for the Cache constructor; entries live under the app's cache directory.
        return Cache(context.cacheDir, (64 * 1024 * 1024).toLong())
    }

    /**
     * 申请Api的http客户端
     */
    init {

        val builder = OkHttpClient.Builder()
        // Skipped when no context is available, which leaves the client with no HTTP cache and
        // with OkHttp's default TLS setup.
        ApiConfig.weakContext?.get()?.let { context ->
            builder.cache(buildCache(context))
            // 使用系统默认的证书校验
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the platform's default trusted certificates;
            // first() below throws if no X509TrustManager is returned.
            trustManagerFactory.init(null as KeyStore?)
            val trustManager: X509TrustManager =
                trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()

            // The same trust manager is passed alongside the socket factory so that OkHttp checks
            // server certificates with it.
            builder.sslSocketFactory(SSLSocketFactoryCompat(trustManager), trustManager)
        }

        okHttpClient = builder.build()
    }

    /**
     * Each call builds a fresh client and a fresh Retrofit; timeout is in seconds and is applied
     * to connect, read and write alike, so 30 gives a 30-second limit for each phase.
     */
    inline fun <reified T> create(apiHost: String, timeout: Long): T {
        val mConverterFactory = ResponseConvertFactory.create()
        val mInterceptor = HttpLoggingInterceptor()
        mInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        mInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = okHttpClient.newBuilder()
        httpClient.addInterceptor(RequestInterceptor())
        // As a network interceptor, the logger sees each request after RequestInterceptor has run,
        // including the headers OkHttp adds, and it logs full bodies, so it is only attached in
        // debug.
        if (BaiduFaceApi.isDebug) {
            httpClient.addNetworkInterceptor(mInterceptor)
        }
        httpClient.run {
            connectTimeout(timeout, TimeUnit.SECONDS)
            readTimeout(timeout, TimeUnit.SECONDS)
            writeTimeout(timeout, TimeUnit.SECONDS)
        }
        val client = httpClient.build()

        val retrofit = Retrofit.Builder().apply {
            addConverterFactory(mConverterFactory)
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(client)
            baseUrl("https://$apiHost/")
        }.build()

        return retrofit.create(T::class.java)
    }


    /**
     * Works like create(apiHost, timeout) but parses responses with ResponseConvertFactory2, and
     * timeout defaults to 10 seconds.
     */
    inline fun <reified T> createCustom(apiHost: String, timeout: Long = 10): T {
        val mInterceptor = HttpLoggingInterceptor()
        mInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        mInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = okHttpClient.newBuilder()
        httpClient.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            httpClient.addNetworkInterceptor(mInterceptor)
        }
        httpClient.run {
            connectTimeout(timeout, TimeUnit.SECONDS)
            readTimeout(timeout, TimeUnit.SECONDS)
            writeTimeout(timeout, TimeUnit.SECONDS)
        }
        val client = httpClient.build()

        val retrofit = Retrofit.Builder().apply {
            addConverterFactory(ResponseConvertFactory2.create())
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(client)
            baseUrl("https://$apiHost/")
        }.build()

        return retrofit.create(T::class.java)
    }

    /**
     * Fixed 10-second timeouts with ResponseConvertFactory.
     */
    inline fun <reified T> create(apiHost: String): T {
        val mConverterFactory = ResponseConvertFactory.create()
        val mInterceptor = HttpLoggingInterceptor()
        mInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        mInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = okHttpClient.newBuilder()
        httpClient.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            httpClient.addNetworkInterceptor(mInterceptor)
        }
        httpClient.run {
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
            writeTimeout(10, TimeUnit.SECONDS)
        }
        val client = httpClient.build()

        val retrofit = Retrofit.Builder().apply {
            addConverterFactory(mConverterFactory)
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(client)
            baseUrl("https://$apiHost/")
        }.build()

        return retrofit.create(T::class.java)
    }

    /**
     * Converter supplied by the caller, with fixed 10-second timeouts.
     */
    inline fun <reified T> create(apiHost: String, factory: Converter.Factory): T {
        val mInterceptor = HttpLoggingInterceptor()
        mInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        mInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = okHttpClient.newBuilder()
        httpClient.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            httpClient.addNetworkInterceptor(mInterceptor)
        }
        httpClient.run {
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
            writeTimeout(10, TimeUnit.SECONDS)
        }
        val client = httpClient.build()

        val retrofit = Retrofit.Builder().apply {
            addConverterFactory(factory)
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(client)
            baseUrl("https://$apiHost/")
        }.build()

        return retrofit.create(T::class.java)
    }


    /**
     * Converter and timeout in seconds both supplied by the caller.
     */
    inline fun <reified T> create(apiHost: String, timeout: Long, factory: Converter.Factory): T {
        val mInterceptor = HttpLoggingInterceptor()
        mInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        mInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = okHttpClient.newBuilder()
        httpClient.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            httpClient.addNetworkInterceptor(mInterceptor)
        }
        httpClient.run {
            connectTimeout(timeout, TimeUnit.SECONDS)
            readTimeout(timeout, TimeUnit.SECONDS)
            writeTimeout(timeout, TimeUnit.SECONDS)
        }
        val client = httpClient.build()

        val retrofit = Retrofit.Builder().apply {
            addConverterFactory(factory)
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(client)
            baseUrl("https://$apiHost/")
        }.build()

        return retrofit.create(T::class.java)
    }

}
