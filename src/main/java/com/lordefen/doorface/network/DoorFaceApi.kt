/*
 * Builds and holds two Retrofit clients for the door terminal's server, and exposes callback-style
 * wrappers over them. service parses replies with ResponseConvertFactory and is called through
 * RobotApi.request. customService parses with ResponseConvertFactory2 and is called through
 * RobotApi.requestCustom for the configurable open-door URLs. Both are created on first access to
 * the object using RobotApi.apiHost, and config rebuilds them when the host changes. printResult
 * reads Constant.appConfig and the flags in Constant to choose which request, if any, reports a
 * door pass.
 */
package com.lordefen.doorface.network

import android.content.Context

import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.convert.ResponseConvertFactory
import com.pelvono.serverapi.convert.ResponseConvertFactory2
import com.pelvono.serverapi.data.BaiduFaceResultModel
import com.pelvono.serverapi.data.BaiduUserModel
import com.pelvono.serverapi.network.ApiClientFactory
import com.pelvono.serverapi.network.BaiduFaceApi
import com.pelvono.serverapi.network.CoachApi
import com.pelvono.serverapi.network.RobotApi
import com.lordefen.doorface.Constant
import com.lordefen.doorface.model.AppConfig
import com.lordefen.doorface.model.ShopInfo

import java.util.concurrent.TimeUnit

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

object DoorFaceApi {
    /**
     * Reassigned by config, and every wrapper reads the current instance, so requests started
     * after config go to the new host.
     */
    private var service: IDoorFaceApi
    /**
     * Has the same endpoints as service but uses ResponseConvertFactory2; only openDoor and
     * openDoorImage use it, and they pass a full URL with each call.
     */
    private var customService: IDoorFaceApi

    init {
        val apiHost = RobotApi.apiHost
        val converterFactory = ResponseConvertFactory.create()
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        // Derived from the shared ApiClientFactory client, so it keeps that client's settings and
        // adds its own request interceptor, debug logging and 10-second timeouts.
        val builder = ApiClientFactory.okHttpClient.newBuilder()
        builder.addInterceptor(RequestInterceptor())
        // request/response logging only in debug mode
        if (BaiduFaceApi.isDebug) {
            builder.addNetworkInterceptor(interceptor)
        }
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)
        val client = builder.build()
        service = Retrofit.Builder()
            .addConverterFactory(converterFactory)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(client)
            .baseUrl("https://$apiHost/")
            .build()
            .create(IDoorFaceApi::class.java)

        // custom service parses responses with ResponseConvertFactory2
        val customApiHost = RobotApi.apiHost
        val customInterceptor = HttpLoggingInterceptor()
        customInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        customInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val customBuilder = ApiClientFactory.okHttpClient.newBuilder()
        customBuilder.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            customBuilder.addNetworkInterceptor(customInterceptor)
        }
        customBuilder.connectTimeout(10, TimeUnit.SECONDS)
        customBuilder.readTimeout(10, TimeUnit.SECONDS)
        customBuilder.writeTimeout(10, TimeUnit.SECONDS)
        val customClient = customBuilder.build()
        customService = Retrofit.Builder()
            .addConverterFactory(ResponseConvertFactory2.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(customClient)
            .baseUrl("https://$customApiHost/")
            .build()
            .create(IDoorFaceApi::class.java)
    }

    fun config(apiHost: String) {
        val converterFactory = ResponseConvertFactory.create()
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        val builder = ApiClientFactory.okHttpClient.newBuilder()
        builder.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            builder.addNetworkInterceptor(interceptor)
        }
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)
        val client = builder.build()
        service = Retrofit.Builder()
            .addConverterFactory(converterFactory)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(client)
            .baseUrl("https://$apiHost/")
            .build()
            .create(IDoorFaceApi::class.java)

        val customInterceptor = HttpLoggingInterceptor()
        customInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        customInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val customBuilder = ApiClientFactory.okHttpClient.newBuilder()
        customBuilder.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            customBuilder.addNetworkInterceptor(customInterceptor)
        }
        customBuilder.connectTimeout(10, TimeUnit.SECONDS)
        customBuilder.readTimeout(10, TimeUnit.SECONDS)
        customBuilder.writeTimeout(10, TimeUnit.SECONDS)
        val customClient = customBuilder.build()
        customService = Retrofit.Builder()
            .addConverterFactory(ResponseConvertFactory2.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(customClient)
            .baseUrl("https://$apiHost/")
            .build()
            .create(IDoorFaceApi::class.java)
        // CoachApi gets the same host, so both APIs point at one server.
        CoachApi.setHost(apiHost)
    }

    /**
     * 获取设备信息
     */
    fun register(completed: (Result<ShopInfo>) -> Unit) {
        RobotApi.request(service.register(), completed)
    }

    //获取人脸相似度
    fun searchUser(
        imgBase64: String,
        fileName: String,
        completed: (Result<BaiduFaceResultModel>) -> Unit
    ) {
        // live_model is sent as 0; on success, the SearchUserModel's score and card_no are wrapped
        // into a one-entry user_list so callers receive a BaiduFaceResultModel.
        RobotApi.request(service.searchUser(fileName, 0, imgBase64), { result->
            result.onSuccess {
                val model=BaiduFaceResultModel(face_token ="noToken", user_list = arrayListOf(BaiduUserModel("unknow", it.score, it.card_no, "unknow")))
                completed.invoke(Result.success(model))
            }
            result.onFailure {
                completed.invoke(Result.failure(it))
            }
        })
    }

    /**
     * 二维码核销操作
     */
    fun checkInQrCode(
        qr: String,
        completed: (Result<Boolean>) -> Unit
    ) {
        // Any successful reply maps to true and the response body is discarded.
        RobotApi.request(service.verification(qr), {
            it.onSuccess {
                completed.invoke(Result.success(true))
            }
            it.onFailure {
                completed.invoke(Result.failure(it))
            }
        })
    }

    /**
     * 开门提交操作
     */
    fun printResult(
        cardNo: String,
        score: Float,
        costTime: Long,
        faceUrl: String,
        context: Context?,
        completed: RequestCallback
    ) {
        // access_type 3 reports success with an empty string and sends no request.
        if (Constant.appConfig.access_type == 3) {
            completed.onSuccess("")
            return
        }
        if (Constant.appConfig.access_type == 2) {
            val url = Constant.appConfig.url_prefix
            val attach = Constant.appConfig.api_preset
            openDoor(url, attach, cardNo, context) {
                it.onFailure {
                    completed.onFail(it.message ?: it.localizedMessage)
                }
                it.onSuccess {
                    completed.onSuccess(it)
                }
            }
            return
        }
        // Otherwise the built-in server is used: isInner takes priority, then isIn chooses CheckIn
        // over CheckOut, and flag is always sent as true.
        val observable = if (Constant.isInner) {
            service.innerDoorSwipe(cardNo, score, costTime, faceUrl, true)
        } else {
            if (Constant.isIn) {
                service.checkIn(cardNo, score, costTime, faceUrl, true)
            } else {
                service.checkOut(cardNo, score, costTime, faceUrl, true)
            }
        }
        RobotApi.request(observable, {
            it.onSuccess {
                // A null payload becomes "" so onSuccess receives a non-null value.
                completed.onSuccess(it ?: "")
            }
            it.onFailure {
                // Falls back to localizedMessage when message is null.
                completed.onFail(it.message ?: it.localizedMessage)
            }
        }, context)
    }

    /**
     * 自定义开门
     */
    private fun openDoor(
        url: String,
        attach: String,
        userId: String,
        context: Context?,
        completed: (Result<String>) -> Unit
    ) {
        // The URL goes through @Url, so customService's base URL is ignored for this call.
        RobotApi.requestCustom(
            customService.openDoor(url + "open_door", attach, userId),
            completed,
            context
        )
    }

    /**
     * 获取应用配置
     */
    fun getAppConfig(completed: (Result<AppConfig>) -> Unit) {
        // type is always sent as "6".
        RobotApi.request(service.getAppConfig("6"), completed)
    }

    /**
     * 上传base64图片
     */
    fun openDoorImage(
        url: String,
        attach: String,
        image64: String,
        completed: (Result<String>) -> Unit
    ) {
        // Same URL rule as openDoor, but no context is passed to requestCustom.
        RobotApi.requestCustom(
            customService.openDoorImage(url + "open_door", attach, image64),
            completed
        )
    }

}
