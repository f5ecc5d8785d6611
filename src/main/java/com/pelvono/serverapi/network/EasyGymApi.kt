/*
 * Wraps the EasyGym server in one object. It builds a Retrofit IEasyGymApi over the shared OkHttp
 * client, with RequestInterceptor, EGResponseConvertFactory and RxJava3 adapters. Each call goes
 * through EGRequestUtils.request, which hands a Result to a callback. The service is first built
 * for the release host and rebuilt by setIsDebug, so that call should come before any requests. A
 * successful login stores the token in ApiConfig and the device group in BaiduFaceApi. bdConfig
 * passes the decoded face account list to BaiduFaceApi.
 */
package com.pelvono.serverapi.network

import android.content.Context

import com.pelvono.base.utils.AppHelper
import com.pelvono.serverapi.convert.EGResponseConvertFactory
import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.data.easy_gym.LoginResultModel
import com.pelvono.serverapi.network.util.EGRequestUtils
import com.pelvono.serverapi.utils.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.concurrent.TimeUnit

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

object EasyGymApi {

    private const val releaseApiHost = "api.easygym.example"
    private const val demoApiHost = "apidemo.easygym.example"
    /**
     * Read only when the service is built; setIsDebug changes it and rebuilds the service in the
     * same call.
     */
    private var apiHost = releaseApiHost
    private lateinit var service: IEasyGymApi
    init {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.HEADERS
        // The second assignment replaces the first, so the added interceptor logs full bodies.
        logging.level = HttpLoggingInterceptor.Level.BODY
        // newBuilder shares the base client's pool and settings, while the interceptors and
        // 10-second timeouts added here apply only to this service's client.
        val builder = ApiClientFactory.okHttpClient.newBuilder()
        builder.addInterceptor(RequestInterceptor())
        // Network logging only in debug builds
        if (BaiduFaceApi.isDebug) {
            builder.addNetworkInterceptor(logging)
        }
        builder.connectTimeout(10L, TimeUnit.SECONDS)
        builder.readTimeout(10L, TimeUnit.SECONDS)
        builder.writeTimeout(10L, TimeUnit.SECONDS)
        service = Retrofit.Builder()
            .addConverterFactory(EGResponseConvertFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(builder.build())
            .baseUrl("https://$apiHost/")
            .build()
            .create(IEasyGymApi::class.java)
    }

    fun getApiHost(): String {
        return apiHost
    }

    /**
     * Set on each successful login and kept until the next one; it is null before the first
     * success.
     */
    var loginResultModel: LoginResultModel? = null

    fun init(context: Context) {
        EGRequestUtils.init(context)
    }

    /**
     * True picks the demo host and false the release host, then the service is rebuilt exactly as
     * in init. Network logging still follows BaiduFaceApi.isDebug, not this argument.
     */
    fun setIsDebug(isDebug: Boolean) {
        apiHost = if (isDebug) {
            demoApiHost
        } else {
            releaseApiHost
        }
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.HEADERS
        logging.level = HttpLoggingInterceptor.Level.BODY
        val builder = ApiClientFactory.okHttpClient.newBuilder()
        builder.addInterceptor(RequestInterceptor())
        // Network logging only in debug builds
        if (BaiduFaceApi.isDebug) {
            builder.addNetworkInterceptor(logging)
        }
        builder.connectTimeout(10L, TimeUnit.SECONDS)
        builder.readTimeout(10L, TimeUnit.SECONDS)
        builder.writeTimeout(10L, TimeUnit.SECONDS)
        service = Retrofit.Builder()
            .addConverterFactory(EGResponseConvertFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(builder.build())
            .baseUrl("https://$apiHost/")
            .build()
            .create(IEasyGymApi::class.java)
    }
    /**
     * type is stored in EGRequestUtils before the request and is also sent as the form field. On
     * success, the token, group name and model are saved before tokenChangeCallback and completed
     * run, so both see the new state.
     */
    fun login(type:Int,completed: (Result<LoginResultModel>) -> Unit) {
        EGRequestUtils.type = type
        EGRequestUtils.request(service.login(type), {
            if (it.isFailure) {
                completed(Result.failure(it.exceptionOrNull()!!))
            }
            if (it.isSuccess) {
                val result = it.getOrNull()!!
                ApiConfig.token = result.token
                BaiduFaceApi.groupName = result.device.group_name
                loginResultModel = result
                EGRequestUtils.tokenChangeCallback?.onTokenChange(result)
                completed(Result.success(result))
            }
        })
    }

    /**
     * The success payload must be a String holding Base64 of a JSON array of strings. It is
     * decoded, parsed into a list and given to BaiduFaceApi.setupAccount. Any cast, decode or
     * parse error becomes a failure, and setupAccount's success is reported as an empty string.
     */
    fun bdConfig(completed: (Result<Any>) -> Unit) {
        EGRequestUtils.request(service.bdConfig(), {
            if (it.isFailure) {
                completed(Result.failure(it.exceptionOrNull()!!))
            }
            if (it.isSuccess) {
                try {
                    val bdConfig = Base64.decode(it.getOrNull() as String)
                    val turnsType = object: TypeToken<List<String>>(){}.type
                    val list: List<String> = Gson().fromJson<List<String>>(bdConfig,turnsType)
                    BaiduFaceApi.setupAccount(list) { result ->
                        if (result.isFailure) {
                            completed(Result.failure(result.exceptionOrNull()!!))
                        }
                        if (result.isSuccess) {
                            completed(Result.success(""))
                        }
                    }
                } catch (e: Throwable) {
                    completed(Result.failure(e))
                }
            }
        })
    }


    /**
     * Acknowledges a push with trigger_type 0, soft_version 1.0 and hard_version 2. Failures are
     * ignored. The app restarts only on success with isRestart true and cls given, using
     * ApiConfig's weak context, which may already be cleared.
     */
    fun jpushCallBack(
        receive_content: String,
        msg_no: String,
        cls: Class<*>? = null,
        isRestart: Boolean = false
    ) {
        EGRequestUtils.request(
            service.jpushCallBack(
                receive_content,
                msg_no,
                "0",
                "1.0",
                "2"
            ), {
            if (it.isSuccess && isRestart && cls != null) {
                AppHelper.restartApp(ApiConfig.weakContext?.get(), cls)
            }
        })
    }
    /**
     * Caller supplies trigger_type and soft_version; hard_version stays 2, and the Result goes
     * straight to completed.
     */
    fun jpushCallBack(
        receive_content: String,
        msg_no: String,
        trigger_type: String,
        soft_version: String,
        completed: (Result<Any>) -> Unit
    ) {
        EGRequestUtils.request(
            service.jpushCallBack(
                receive_content,
                msg_no,
                trigger_type,
                soft_version,
                "2"
            ),
            completed
        )
    }
}
