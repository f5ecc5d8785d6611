/*
 * Wraps a remote face-recognition HTTP service. The companion holds one Retrofit service, an
 * access token and group settings that every call shares. Each public method builds a form or JSON
 * body, sends it through the private request helper and reports back through a Result callback.
 * Until auth and setupAccount succeed, accessToken stays empty, and search, searchLive,
 * detectImage and detect all send that token as their access_token query. A non-zero error_code
 * becomes an ApiException whose text comes from msg, while transport errors are passed through
 * almost unchanged; the nested IApiService declares the endpoints and its Factory builds the
 * client.
 */
package com.pelvono.serverapi.network

import android.app.Activity
import com.pelvono.serverapi.R
import com.pelvono.serverapi.convert.ApiException
import com.pelvono.serverapi.convert.BaiduRequestInterceptor
import com.pelvono.serverapi.convert.ResponseSubscriber
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.data.BaiduAuthModel
import com.pelvono.serverapi.data.BaiduDetectResultModel
import com.pelvono.serverapi.data.BaiduFailModel
import com.pelvono.serverapi.data.BaiduFaceResponseModel
import com.pelvono.serverapi.data.BaiduFaceResultModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lordefen.ocmlogger.OCMLogger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.SocketTimeoutException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 百度云接口
 * */
class BaiduFaceApi{
    /**
     * All state lives in the companion, so every caller in the process shares one token, one shop
     * id and one service instance.
     */
    companion object {
        /**
         * Base URL handed to Retrofit in Factory.create; the endpoint paths in IApiService are
         * resolved against it.
         */
        val host = "https://aip.baidubce.com/"
        /**
         * Assigned in init, so it is ready before any method runs, and replaced whenever isDebug
         * is assigned.
         */
        private lateinit var service: IApiService
        /**
         * Empty until setupAccount stores a token. Every face call sends whatever value it holds
         * at the moment it builds the request.
         */
        internal var accessToken = ""
        private var shopId = ""
        /**
         * create reads isDebug only while building the client, so assigning isDebug rebuilds the
         * service; that is the only way the logging interceptor is added or dropped later.
         */
        var isDebug: Boolean = false
            set(value) {
                field = value;service = IApiService.create()
            }

        /**
         * When non-empty, search and searchLive send this value as-is instead of the derived group
         * name.
         */
        var groupName = ""  //百度人脸 group_id

        /**
         * Runs on first access to the companion, when isDebug is still false, so the first service
         * has no logging interceptor.
         */
        init {
            service = IApiService.create()
        }

        /**
         * 获取百度Token
         * */
        fun auth(completed: (Result<Any>) -> Unit) {
            // shopId is captured here and only here, so search and searchLive use an empty shop
            // suffix until auth has run. A missing shop_id falls back to "4".
            shopId = ApiConfig.requestParams["shop_id"] ?: "4"
            // A Result holds either a value or an exception, so exactly one of the two branches
            // below runs. On success, completed is reached through setupAccount.
            RobotApi.getBaiduAccount {

                if (it.isSuccess) {
                    // The cast checks only that the value is a List, because generics are erased;
                    // a list with non-String elements would fail only when an element is read.
                    @Suppress("UNCHECKED_CAST")
                    val list = it.getOrNull() as List<String>
                    setupAccount(list, completed)
                }

                it.exceptionOrNull()?.let { error ->
                    completed(Result.failure(error))
                }
            }

        }

        fun setupAccount(accounts: List<String>, completed: (Result<Any>) -> Unit) {

            // Index 0 is never read. For example, a list of size 2 gives a null clientSecret and
            // fails with the whole list in the message.
            val clientId = accounts.getOrNull(1)
            val clientSecret = accounts.getOrNull(2)
            if (clientId == null || clientSecret == null) {
                completed(Result.failure(Exception("获取账号错误: $accounts")))
                return

            }

            // Uses the OAuth client_credentials grant, sent as form fields by IApiService.auth.
            val observable = service.auth("client_credentials", clientId, clientSecret)
            request(observable) {
                if (it.isSuccess) {
                    // The token is stored before completed runs, so the caller's callback can
                    // start a search at once.
                    it.getOrNull()?.let { model ->
                        this.accessToken = model.access_token
                        OCMLogger.write("获取百度云Token成功")
                        completed(Result.success(model))
                    }
                }

                it.exceptionOrNull()?.let { err ->
                    // 请求失败获取错误内容


                    if (err is HttpException)    // HTTP error
                    {
                        // An OkHttp response body can be read only once, so the text is kept in
                        // errBody and reused for both the log and the parse.
                        val errBody = err.response()?.errorBody()?.string()
                        if (errBody == null) {
                            OCMLogger.write("获取百度云Token失败: null")
                            completed(Result.failure(err))
                        } else {
                            OCMLogger.write("获取百度云Token失败: $errBody")
                            // If the error body is not JSON of the expected shape, Gson throws and
                            // the original HttpException is reported instead.
                            try {
                                val response = Gson().fromJson(errBody, BaiduFailModel::class.java)
                                completed(Result.failure(ApiException(response.error_description)))
                            } catch (e: Exception) {
                                completed(Result.failure(err))
                            }
                        }
                    } else {
                        completed(Result.failure(err))
                    }
                }
            }

        }


        /**
         * 人脸登录
         * livenessControl: IR 时不做活体检测，NONE 时使用 ApiConfig.livenessMode
         * maxUserNum：匹配的最大用户数，默认5
         * */
        fun search(imgBase64: String,
                   fileName: String ,
                   maxUserNum: Int = 5,
                   livenessControl: String = "NONE"  ,
                   completed: (Result<BaiduFaceResultModel>) -> Unit) {

            val body = JsonObject()
            // Example: groupName empty, isDebug false and shopId "12" give "smartgym_12"; with
            // isDebug true it is "smartgymdemo_12".
            val name = if (groupName.isNotEmpty()) groupName
                        else (if (isDebug) "smartgymdemo_"
                        else "smartgym_") + shopId
            body.addProperty("group_id_list",name)

            // "IR" sends NONE to the server, "NONE" sends the configured ApiConfig.livenessMode
            // value, and any other string, such as "LOW", is sent unchanged.
            if (livenessControl == "IR") {
                body.addProperty("liveness_control", "NONE")
            } else {

                if (livenessControl == "NONE") {
                    body.addProperty("liveness_control",  ApiConfig.livenessMode.params)
                } else {
                    body.addProperty("liveness_control", livenessControl)
                }
            }

            body.addProperty("quality_control","NONE")
            body.addProperty("image_type", "BASE64")    //BASE64
            body.addProperty("max_user_num", "$maxUserNum")
            // The body is logged before the image is added, so the log leaves out the large base64
            // payload.
            OCMLogger.write("search body: $body")
            body.addProperty("image", imgBase64)      //base64

            val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), body.toString())
            // fileName goes only into the query string; it is not part of the JSON body.
            val observable = service.search(accessToken, fileName, requestBody)
            request(observable) {

                if (it.isSuccess) {
                    val model = it.getOrNull() ?: return@request
                    // Only error_code 0 counts as success; a success reply with no result still
                    // fails with "没有 result". Any other code is turned into readable text by msg.
                    if (model.error_code == 0) {
                        model.result?.let { result ->

                            completed(Result.success(result))

                        }
                            ?: completed(Result.failure(ApiException("没有 result")))

                    } else { // 返回ErrCode != 0
                        completed(Result.failure(ApiException(msg(model.error_code))))
                    }
                }

                it.exceptionOrNull()?.let { err ->
                    // 请求失败获取错误内容
                    completed(Result.failure(err))
                }
            }
        }

        /**
         * 活体下的人脸登录
         * livenessControl: 活体检测控制，直接传给接口，默认NONE
         * maxUserNum：匹配的最大用户数，默认5
         * */
        fun searchLive(imgBase64: String,
                       fileName: String ,
                       maxUserNum: Int = 5,
                       livenessControl: String = "NONE"  ,
                       completed: (Result<BaiduFaceResultModel>) -> Unit) {

            val body = JsonObject()
            // Same group naming as search, so shopId is still empty here if auth has not run.
            val name = if (groupName.isNotEmpty()) groupName
                        else (if (isDebug) "smartgymdemo_"
                        else "smartgym_") + shopId
            body.addProperty("group_id_list", name)
            // Unlike search, the liveness value is not remapped; "IR" and "NONE" reach the server
            // as written.
            body.addProperty("liveness_control", livenessControl)
            body.addProperty("quality_control","NONE")
            body.addProperty("image_type", "BASE64")    //BASE64
            body.addProperty("max_user_num", "$maxUserNum")
            OCMLogger.write("searchLive body: $body")
            body.addProperty("image", imgBase64)      //base64

            val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), body.toString())
            val observable = service.search(accessToken, fileName, requestBody)
            request(observable) {

                if (it.isSuccess) {
                    val model = it.getOrNull() ?: return@request
                    if (model.error_code == 0) {
                        model.result?.let { result ->

                            completed(Result.success(result))

                        }
                            ?: completed(Result.failure(ApiException("没有 result")))

                    } else { // 返回ErrCode != 0
                        completed(Result.failure(ApiException(msg(model.error_code))))
                    }
                }

                it.exceptionOrNull()?.let { err ->
                    // 请求失败获取错误内容
                    completed(Result.failure(err))
                }
            }
        }

        /**
         * 识别图片
         * imgBase64: Base64编码的图片信息
         * maxUserNum: 最大识别人脸数
         * */
        fun detectImage(imgBase64:String,
                        maxUserNum: Int = 5,
                      completed: (Result<BaiduDetectResultModel>) -> Unit){
            // Sends no group and fixes liveness to NONE; the caller's maxUserNum is sent as
            // max_face_num.
            val body = JsonObject()
            body.addProperty("liveness_control", "NONE")
            body.addProperty("quality_control","NONE")
            body.addProperty("image_type", "BASE64")    //BASE64
            body.addProperty("max_face_num", "$maxUserNum")
            OCMLogger.write("detectImage body: $body")
            body.addProperty("image", imgBase64)      //base64

            val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), body.toString())
            // detectImage and detect post to the same endpoint and differ only in the body they
            // build.
            val observable = service.detectImage(accessToken, requestBody)
            request(observable) {

                if (it.isSuccess) {
                    val model = it.getOrNull() ?: return@request
                    if (model.error_code == 0) {
                        model.result?.let { result ->

                            completed(Result.success(result))

                        } ?: completed(Result.failure(ApiException("没有 result")))

                    } else { // 返回ErrCode != 0
                        completed(Result.failure(ApiException(msg(model.error_code))))
                    }
                }

                it.exceptionOrNull()?.let { err ->
                    // 请求失败获取错误内容
                    completed(Result.failure(err))
                }
            }
        }

        /**
         * 判断url的图有人脸
         * */
        fun detect(url: String, completed: (Result<BaiduDetectResultModel>) -> Unit) {
            val body = JsonObject()
            // Liveness is fixed at HIGH and the image is given by URL. No max_face_num is sent, so
            // the server's default applies.
            body.addProperty("liveness_control", "HIGH")
            body.addProperty("quality_control","NONE")
            body.addProperty("image_type", "URL")    //URL
            OCMLogger.write("detect body: $body")
            body.addProperty("image", url)      //url

            val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), body.toString())
            val observable = service.detect(accessToken, requestBody)
            request(observable) {

                if (it.isSuccess) {
                    val model = it.getOrNull() ?: return@request
                    if (model.error_code == 0) {
                        model.result?.let { result ->

                            completed(Result.success(result))

                        } ?: completed(Result.failure(ApiException("没有 result")))

                    } else { // 返回ErrCode != 0
                        completed(Result.failure(ApiException(msg(model.error_code))))
                    }
                }

                it.exceptionOrNull()?.let { err ->
                    // 请求失败获取错误内容
                    completed(Result.failure(err))
                }
            }
        }

        /**
         * Shared by every call here. No caller in this class passes activity, so it is always null
         * when it reaches ResponseSubscriber.
         */
        private fun <T : Any> request(observable: Observable<T>,
                                activity: Activity? = null,
                                completed: (Result<T>) -> Unit) {
            // The network call runs on the IO scheduler and the callbacks run on the Android main
            // thread, so completed may update the UI directly.
            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResponseSubscriber<T>(activity) {

                    override fun onNext(t: T) {
                        completed(Result.success(t))
                    }

                    override fun onError(e: Throwable) {
                        // The base handler runs first, then the error is mapped for the caller.
                        super.onError(e)
                        when (e) {
                            is SocketTimeoutException -> {
                                // A timeout becomes an ApiException with the net_bad text, or an
                                // empty message if the context is gone.
                                completed(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.net_bad) ?: "")))
                            }
                            else -> completed(Result.failure(e))
                        }
                    }

                })


        }

        /**
         * 百度错误码翻译
         * */
        internal fun msg(code: Int): String{
            // The context is only weakly held; once it is collected, every code maps to "no
            // context".
            val context = ApiConfig.weakContext?.get() ?: return "no context"
            return when(code) {
                // Example: 222207 gives the not_found_user text. An unlisted code such as 999
                // gives like_attack when a liveness mode is on, and system_busy when it is NONE.
                4, 17, 18, 19 -> context.getString(R.string.request_frequent)
                14 -> context.getString(R.string.net_bad_tips)
                222026 -> context.getString(R.string.params_error)
                222201, 222205, 222206 -> context.getString(R.string.server_request_fail)
                222202 -> context.getString(R.string.no_face)
                222203 -> context.getString(R.string.parse_error)
                222204 -> context.getString(R.string.pic_download_fail)
                222207 -> context.getString(R.string.not_found_user)
                223100 -> context.getString(R.string.no_user_group)
                223120 -> context.getString(R.string.noliveness)
                223113 -> context.getString(R.string.face_mask)
                223114 -> context.getString(R.string.face_dim)
                223115 -> context.getString(R.string.face_light_bad)
                223116 -> context.getString(R.string.face_incomplete)
                else ->
                if (ApiConfig.livenessMode != ApiConfig.LivenessMode.NONE) context.getString(R.string.like_attack)
                else context.getString(R.string.system_busy)
            }
        }
    }

    /**
     * Each method returns a cold RxJava Observable, so no request is sent until request subscribes
     * to it.
     */
    interface IApiService {

        /**
         * The token endpoint takes form-encoded fields, unlike the face endpoints, which take a
         * raw JSON RequestBody.
         */
        @FormUrlEncoded
        @POST("oauth/2.0/token")
        fun auth(@Field("grant_type") grantType: String,
                 @Field("client_id") clientId: String,
                 @Field("client_secret") clientSecret: String): Observable<BaiduAuthModel>

        /**
         * 登录
         * */
        @POST("rest/2.0/face/v3/search")
        fun search(@Query("access_token") accessToken: String,
                   @Query("fileName") fileName: String,
                   @Body body: RequestBody): Observable<BaiduFaceResponseModel<BaiduFaceResultModel>>

        /**
         * 识别图片
         * */
        @POST("rest/2.0/face/v3/detect")
        fun detectImage(@Query("access_token") accessToken: String,
                   @Body body: RequestBody): Observable<BaiduFaceResponseModel<BaiduDetectResultModel>>

        /**
         * 判断是否有人脸
         * */
        @POST("rest/2.0/face/v3/detect")
        fun detect(@Query("access_token") accessToken: String,
                   @Body body: RequestBody): Observable<BaiduFaceResponseModel<BaiduDetectResultModel>>

        /**
         * Reached through IApiService.create() from the outer companion.
         */
        companion object Factory {
            // Built once; newBuilder in create shares its connection pool and dispatcher across
            // every rebuilt service.
            private val okHttpClient: OkHttpClient = OkHttpClient.Builder().build()

            fun create(): IApiService {


                // The second assignment wins, so with isDebug true the full bodies are logged,
                // including base64 images and the form fields sent to the token endpoint.
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.HEADERS
                logging.level = HttpLoggingInterceptor.Level.BODY
                val b = okHttpClient.newBuilder()
                // The request interceptor is always added as an application interceptor, while
                // logging is added only as a network interceptor.
                b.addInterceptor(BaiduRequestInterceptor())
                if (isDebug)
                    b.addNetworkInterceptor(logging)

                // Limits the client to HTTP/1.1, so HTTP/2 is never negotiated.
                b.protocols(listOf(Protocol.HTTP_1_1))

                // Gson parses the JSON replies into the model classes, and the RxJava3 adapter
                // lets the interface methods return Observable.
                val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(b.build())
                    .baseUrl(host)
                    .build()
                return retrofit.create(IApiService::class.java)
            }
        }
    }
}
