/*
 * Builds a Retrofit client for the IMQTTApi endpoints and wraps each call so its result reaches
 * the caller as a Kotlin Result. The init block builds a service against a fixed default host, and
 * setHost rebuilds the same client stack for another host and swaps the shared service field. Each
 * wrapper reads service at call time, so a request made after setHost goes to the new host. The
 * two sync wrappers log their counters before handing the result on, and both pass the IO
 * scheduler to RobotApi.request.
 */
package com.lannorio.arc_face.network

import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.convert.ResponseConvertFactory
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.network.ApiClientFactory
import com.pelvono.serverapi.network.BaiduFaceApi
import com.pelvono.serverapi.network.RobotApi
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.model.SyncIncrementModel
import com.lannorio.arc_face.model.SyncPagingModel
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import java.util.concurrent.TimeUnit

object MQTTApi {
    /**
     * Only setHost reassigns this; a request Observable that has already been built stays bound to
     * the service it came from.
     */
    private var service: IMQTTApi

    init {
        val convertFactory = ResponseConvertFactory.create()

        // BODY is assigned last, so it replaces HEADERS; BODY logs request and response headers as
        // well as bodies.
        fun createLoggingInterceptor(): HttpLoggingInterceptor {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            return loggingInterceptor
        }

        // newBuilder shares the base client's connection pool and dispatcher, but the interceptors
        // and timeouts added below apply only to this copy and leave ApiClientFactory.okHttpClient
        // unchanged.
        val builder = ApiClientFactory.okHttpClient.newBuilder()

        builder.addInterceptor(RequestInterceptor())

        // Logging is added only when BaiduFaceApi.isDebug is true, and as a network interceptor it
        // sees each request after the application interceptor RequestInterceptor has run.
        if (BaiduFaceApi.isDebug) {
            builder.addNetworkInterceptor(createLoggingInterceptor())
        }

        // Each limit applies to its own phase, so a whole exchange can take longer than 10 seconds
        // as long as no single connect, read or write stalls that long.
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)

        val okHttpClient = builder.build()

        // ResponseConvertFactory is the only converter, so it parses every response body; the
        // RxJava3 adapter is what lets IMQTTApi methods return Observable.
        val retrofit = Retrofit.Builder()
            .addConverterFactory(convertFactory)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(okHttpClient)
            .baseUrl("https://sync.example/")
            .build()

        service = retrofit.create(IMQTTApi::class.java)
    }

    /**
     * 切换服务器地址
     */
    fun setHost(host: String) {
        // Repeats the init steps with the new host; changes to interceptors or timeouts need to be
        // made in both places.
        val convertFactory = ResponseConvertFactory.create()

        fun createLoggingInterceptor(): HttpLoggingInterceptor {
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS;
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            return httpLoggingInterceptor;
        }

        val builder = ApiClientFactory.okHttpClient.newBuilder()
        builder.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            builder.addNetworkInterceptor(createLoggingInterceptor())
        }

        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)

        val okHttpClient = builder.build()

        val retrofit = Retrofit.Builder()
            .addConverterFactory(convertFactory)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(okHttpClient)
            .baseUrl("https://${host}/")
            .build()

        service = retrofit.create(IMQTTApi::class.java)
    }

    /**
     * Fetches one page of the full sync for the shop_id in ApiConfig.requestParams, sending an
     * empty string when no shop_id is set.
     */
    fun syncAll(page: Int, completed: (Result<SyncPagingModel>) -> Unit) {

        RobotApi.request(
            //api请求的接口
            service.syncAll(page,ApiConfig.requestParams["shop_id"] ?: ""),
            //返回数据
            {
                // A Result holds either a value or an exception, so each result reaches completed
                // once: on success here after logging, on failure through the exceptionOrNull
                // check below.
                it.onSuccess { pagingModel->
                    OCMLogger.write("syncAll： sync_no=${pagingModel.sync_no}, total_page=${pagingModel.total_page}, page=${pagingModel.page}, size=${pagingModel.list.size}")
                    completed.invoke(it)
                }
                if (it.exceptionOrNull() != null){
                    completed.invoke(it)
                }
            },
            //是否需要提示error提示信息
            needToastTips = false,
            thread = Schedulers.io()
        )
    }

    /**
     * Same flow as syncAll for one incremental batch; the response's sync_no is a String, so a
     * caller feeding it back into this Int parameter has to parse it first.
     */
    fun syncIncrement(syncNo: Int, completed: (Result<SyncIncrementModel>) -> Unit){
        RobotApi.request(
            //api请求的接口
            service.syncIncrement(syncNo,ApiConfig.requestParams["shop_id"] ?: ""),
            //返回数据
            {
                it.onSuccess { pagingModel->
                    OCMLogger.write("syncIncrement： sync_no=${pagingModel.sync_no}, size=${pagingModel.list.size}")
                    completed.invoke(it)
                }
                if (it.exceptionOrNull() != null){
                    completed.invoke(it)
                }
            },
            //是否需要提示error提示信息
            needToastTips = false,
            thread = Schedulers.io()
        )
    }

    /**
     * 上传数据库
     */
    fun appDbUpload(db_url:String, db_version:String, completed: (Result<Any>) -> Unit){
        // Hands completed straight to RobotApi.request with no logging, and leaves its toast and
        // thread arguments at their defaults instead of the values the sync wrappers pass.
        RobotApi.request(
            //api请求的接口
            service.appDbUpload(db_url,db_version),
            //返回数据
            completed
        )
    }
}
