/*
 * Wraps the robot server's HTTP endpoints in callback-style calls built on Retrofit and RxJava.
 * The companion holds four Retrofit services that share one host: service with 10 s timeouts,
 * serviceCustomTimeout whose timeout setupTimeout can change, service2 built with
 * ResponseConvertFactory2, and serviceDownload with 180 s timeouts. The borrow and return calls
 * switch from the legacy endpoints to service2 URLs once ApiConfig.appConfig is set, for example
 * by getAppConfig, and its access type is not Close. Most calls end in request, requestCustom or
 * requestCustomRespose. Each of these first checks readiness through cehckEnable, then runs the
 * call on the io scheduler, and finally hands a Result to the caller on the chosen scheduler,
 * turning timeout exceptions into localized ApiException messages. config must be called to move
 * every service to another host, and it also resets any timeout set by setupTimeout.
 */
package com.pelvono.serverapi.network

import android.content.Context
import com.pelvono.base.bean.AppConfigModel
import com.pelvono.base.bean.EquipmentInfoBean
import com.pelvono.serverapi.R
import com.pelvono.serverapi.convert.ApiException
import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.convert.ResponseConvertFactory
import com.pelvono.serverapi.convert.ResponseConvertFactory2
import com.pelvono.serverapi.convert.ResponseSubscriber
import com.pelvono.serverapi.data.ActiveModel
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.data.BaiduFaceResultModel
import com.pelvono.serverapi.data.BaiduUserModel
import com.pelvono.serverapi.data.CodeUserInfoModel
import com.pelvono.serverapi.data.CustomResponse
import com.pelvono.serverapi.data.DisplayModel
import com.pelvono.serverapi.data.MemberModel
import com.pelvono.serverapi.data.OrderModel
import com.pelvono.serverapi.data.OrderResultModel
import com.pelvono.serverapi.data.RobotResponse
import com.pelvono.serverapi.data.VersionModel
import com.pelvono.serverapi.utils.DigestUtils
import com.lordefen.ocmlogger.OCMLogger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.apache.http.conn.ConnectTimeoutException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import java.net.SocketTimeoutException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 服务端请求接口
 */
class RobotApi {
    /**
     * All state lives in the companion, so the services, host and logging flags are shared by
     * every caller in the process.
     */
    companion object {
        var autoShowToast = false
        /**
         * Default service with 10 s timeouts; config rebuilds it, setupTimeout does not.
         */
        private lateinit var service: IRobotApi
        /**
         * Service whose timeout can be changed: setupTimeout rebuilds it with a new value and
         * config puts it back to 10 s. Here only the legacy checkInQrCode path uses it.
         */
        private lateinit var serviceCustomTimeout: IRobotApi
        /**
         * Built with ResponseConvertFactory2 rather than ResponseConvertFactory; its calls are
         * consumed through requestCustom as CustomResponse. It is internal, so other classes in
         * the module can reach it.
         */
        internal lateinit var service2: IRobotApi
        /**
         * Service with 180 s limits for each phase; only download uses it.
         */
        private lateinit var serviceDownload: IRobotApi
        var apiHost: String = "demo.api.example"
            private set

        /**
         * Runs once, on the first use of the companion, and assigns all four lateinit services, so
         * none is read before it is set. Each block derives its own OkHttpClient from
         * ApiClientFactory.okHttpClient.newBuilder(), which starts from that client's settings and
         * adds RequestInterceptor on top.
         */
        init {
            val converterFactory = ResponseConvertFactory.create()
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
            // The second assignment wins, so the level ends as BODY; the interceptor itself is
            // only added when BaiduFaceApi.isDebug is true.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            ApiClientFactory.okHttpClient.newBuilder().apply {
                addInterceptor(RequestInterceptor())
                if (BaiduFaceApi.isDebug) {
                    // As a network interceptor it runs after application interceptors such as
                    // RequestInterceptor, so logged requests already carry whatever that
                    // interceptor adds.
                    addNetworkInterceptor(loggingInterceptor)
                }
                // OkHttp applies these limits to each phase separately, so a whole call can take
                // longer than 10 s in total.
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(10, TimeUnit.SECONDS)
                writeTimeout(10, TimeUnit.SECONDS)
            }.build().let { client ->
                Retrofit.Builder().apply {
                    addConverterFactory(converterFactory)
                    addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    client(client)
                    // Retrofit requires the base URL to end with a slash; the host used here is
                    // the initializer value, and only config changes it later.
                    baseUrl("https://${apiHost}/")
                    service = build().create(IRobotApi::class.java)
                }
            }

            //================
            //带自定义超时器
            //================
            run {
                // Built the same way as service but held in its own field, which setupTimeout
                // later replaces without touching service.
                val converterFactory = ResponseConvertFactory.create()
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                ApiClientFactory.okHttpClient.newBuilder().apply {
                    addInterceptor(RequestInterceptor())
                    if (BaiduFaceApi.isDebug) {
                        addNetworkInterceptor(loggingInterceptor)
                    }
                    connectTimeout(10, TimeUnit.SECONDS)
                    readTimeout(10, TimeUnit.SECONDS)
                    writeTimeout(10, TimeUnit.SECONDS)
                }.build().let { client ->
                    Retrofit.Builder().apply {
                        addConverterFactory(converterFactory)
                        addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        client(client)
                        baseUrl("https://${apiHost}/")
                        serviceCustomTimeout = build().create(IRobotApi::class.java)
                    }
                }
            }

            //================
            //V2
            //================
            run {
                // This converter factory is the only setting that differs from the default block.
                val converterFactory = ResponseConvertFactory2.create()
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                ApiClientFactory.okHttpClient.newBuilder().apply {
                    addInterceptor(RequestInterceptor())
                    if (BaiduFaceApi.isDebug) {
                        addNetworkInterceptor(loggingInterceptor)
                    }
                    connectTimeout(10, TimeUnit.SECONDS)
                    readTimeout(10, TimeUnit.SECONDS)
                    writeTimeout(10, TimeUnit.SECONDS)
                }.build().let { client ->
                    Retrofit.Builder().apply {
                        addConverterFactory(converterFactory)
                        addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        client(client)
                        baseUrl("https://${apiHost}/")
                        service2 = build().create(IRobotApi::class.java)
                    }
                }
            }

            //===============
            //下载用
            //===============
            run {
                val converterFactory = ResponseConvertFactory.create()
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                ApiClientFactory.okHttpClient.newBuilder().apply {
                    addInterceptor(RequestInterceptor())
                    if (BaiduFaceApi.isDebug) {
                        addNetworkInterceptor(loggingInterceptor)
                    }
                    // 180 s for connect, read and write, against 10 s in the other blocks.
                    connectTimeout(180, TimeUnit.SECONDS)
                    readTimeout(180, TimeUnit.SECONDS)
                    writeTimeout(180, TimeUnit.SECONDS)
                }.build().let { client ->
                    Retrofit.Builder().apply {
                        addConverterFactory(converterFactory)
                        addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        client(client)
                        baseUrl("https://${apiHost}/")
                        serviceDownload = build().create(IRobotApi::class.java)
                    }
                }
            }
        }

        /**
         * Passes the context to ApiConfig; the request helpers go through cehckEnable, which fails
         * every call while ApiConfig.isInit is false.
         */
        fun init(context: Context) {
            ApiConfig.init(context)
        }

        /**
         * Rebuilds serviceCustomTimeout and service2 with the given number of seconds for connect,
         * read and write, while service and serviceDownload keep their limits. For example,
         * setupTimeout(30) gives the legacy QR check and every service2 call 30 s per phase until
         * the next config call resets both to 10 s. Under OkHttp's rules, 0 means no timeout and a
         * negative value throws.
         */
        fun setupTimeout(timeout: Long) {  //set the request timeout
            val converterFactory = ResponseConvertFactory.create()
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            ApiClientFactory.okHttpClient.newBuilder().apply {
                addInterceptor(RequestInterceptor())
                if (BaiduFaceApi.isDebug) {
                    addNetworkInterceptor(loggingInterceptor)
                }
                connectTimeout(timeout, TimeUnit.SECONDS)
                readTimeout(timeout, TimeUnit.SECONDS)
                writeTimeout(timeout, TimeUnit.SECONDS)
            }.build().let { client ->
                Retrofit.Builder().apply {
                    addConverterFactory(converterFactory)
                    addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    client(client)
                    baseUrl("https://${apiHost}/")
                    // Only the field changes; a call already subscribed keeps the client it was
                    // created with.
                    serviceCustomTimeout = build().create(IRobotApi::class.java)
                }
            }


            // Same timeout for the service2 client, which keeps ResponseConvertFactory2 as its
            // converter.
            run {
                val converterFactory = ResponseConvertFactory2.create()
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                ApiClientFactory.okHttpClient.newBuilder().apply {
                    addInterceptor(RequestInterceptor())
                    if (BaiduFaceApi.isDebug) {
                        addNetworkInterceptor(loggingInterceptor)
                    }
                    connectTimeout(timeout, TimeUnit.SECONDS)
                    readTimeout(timeout, TimeUnit.SECONDS)
                    writeTimeout(timeout, TimeUnit.SECONDS)
                }.build().let { client ->
                    Retrofit.Builder().apply {
                        addConverterFactory(converterFactory)
                        addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        client(client)
                        baseUrl("https://${apiHost}/")
                        service2 = build().create(IRobotApi::class.java)
                    }
                }
            }

        }

        /**
         * 设置请求使用的语言和地区
         */
        fun setLanguage(language: String, locale: Locale){
            // Both values are stored in ApiConfig and shared by all later calls; no service is
            // rebuilt.
            ApiConfig.language = language
            ApiConfig.locale = locale
        }



        /**
         * 切换API的使用地址
         */
        fun setIsDemo(isDemo: Boolean) {
            // Maps the flag to one of two fixed hosts and delegates to config, so the same rebuild
            // and timeout reset apply.
            config(
                if (isDemo) {
                    "demo.api.example"
                }else {
                    "api.example"
                }
            )
        }

        fun config(apiHost: String) {
            // This rebuilds all four services for the new host and passes the host on to
            // CoachApi. serviceCustomTimeout and service2 go back to 10 s timeouts, replacing any
            // value set through setupTimeout; serviceDownload keeps its 180 s.
            this.apiHost = apiHost
            // One client is created here and shared by service and serviceCustomTimeout.
            val converterFactory = ResponseConvertFactory.create()
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            ApiClientFactory.okHttpClient.newBuilder().apply {
                addInterceptor(RequestInterceptor())
                if (BaiduFaceApi.isDebug) {
                    addNetworkInterceptor(loggingInterceptor)
                }
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(10, TimeUnit.SECONDS)
                writeTimeout(10, TimeUnit.SECONDS)
            }.build().let { client ->
                Retrofit.Builder().apply {
                    addConverterFactory(converterFactory)
                    addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    client(client)
                    baseUrl("https://${apiHost}/")
                    service = build().create(IRobotApi::class.java)
                    serviceCustomTimeout = build().create(IRobotApi::class.java)
                    // Setting a new client on the same builder only affects builds made after this
                    // line: service and serviceCustomTimeout already hold the 10 s client, and
                    // serviceDownload gets a copy with 180 s limits.
                    client(client.newBuilder().connectTimeout(180, TimeUnit.SECONDS)
                        .readTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS).build())
                    serviceDownload = build().create(IRobotApi::class.java)
                }
            }

            run {
                val converterFactory = ResponseConvertFactory2.create()
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                ApiClientFactory.okHttpClient.newBuilder().apply {
                    addInterceptor(RequestInterceptor())
                    if (BaiduFaceApi.isDebug) {
                        addNetworkInterceptor(loggingInterceptor)
                    }
                    connectTimeout(10, TimeUnit.SECONDS)
                    readTimeout(10, TimeUnit.SECONDS)
                    writeTimeout(10, TimeUnit.SECONDS)
                }.build().let { client ->
                    Retrofit.Builder().apply {
                        addConverterFactory(converterFactory)
                        addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        client(client)
                        baseUrl("https://${apiHost}/")
                        // service2 gets its own client with the second converter factory, as in
                        // the init block.
                        service2 = build().create(IRobotApi::class.java)
                    }
                }
            }

            // CoachApi is told about the host only after every service here points at it.
            CoachApi.setHost(apiHost)
        }

        /**
         * 生成LogId,用以标记当前次请求
         */
        fun genLogId(): String{
            // The id is the md5 of the MAC address text followed by the current epoch
            // milliseconds, so an address A at time 1000 hashes the text A1000. Two calls within
            // the same millisecond on one device produce the same id.
            val logId = DigestUtils.md5(ApiConfig.macAddr + Date().time)
            OCMLogger.write("生成LogId： $logId")
            return logId
        }

        /**
         * 获取显示相关的配置属性
         */
        fun getDisplayConfig(completed: (Result<DisplayModel>) -> Unit) {
            // Unwraps and rewraps the Result; a success has no exception, so completed runs once
            // either way.
            request(service.getDisplayConfig(), {
                if (it.isSuccess) {
                    val data = it.getOrThrow()
                    completed(Result.success(data))
                }
                val exception = it.exceptionOrNull()
                if (exception != null) {
                    completed(Result.failure(exception))
                }
            })
        }

        /**
         * 获取设备信息，包括机器的基础配置
         */
        fun getEquipmentInfo(completed: (Result<EquipmentInfoBean>) -> Unit) {
            request(service.getEquipmentInfo(), {
                if (it.isSuccess) {
                    val data = it.getOrThrow()
                    // ApiConfig.setup runs before the callback, so the callback already sees the
                    // updated configuration.
                    ApiConfig.setup(data)
                    completed(Result.success(data))
                }
                val exception = it.exceptionOrNull()
                if (exception != null) {
                    completed(Result.failure(exception))
                }
            })
        }

        fun passwordVerify(password: String, completed: (Result<Any?>) -> Unit, context: Context? = null) {
            // The optional context is handed to ResponseSubscriber; when it is omitted, null is
            // passed.
            request(service.passwordVerify(password), completed, context)
        }

        fun startUpDeviceLog(machineType: Int = 11, completed: (Result<Any?>) -> Unit) {
            // Shorthand for the five-argument overload below, with empty score and brand_code and
            // api_version v2.
            request(service.startUpDeviceLog(softVersion = ApiConfig.version, type = machineType, score = "", brand_code = "", api_version = "v2"), completed)
        }

        fun startUpDeviceLog(machineType: Int, score: String, brand_code: String, api_version :String, completed: (Result<Any?>) -> Unit) {
            request(service.startUpDeviceLog(softVersion = ApiConfig.version, type = machineType, score = score, brand_code = brand_code, api_version = api_version), completed)
        }

        fun jpushCallBack(no: String , rec : String , auto :Int = 0 ,  completed: (Result<Any?>) -> Unit) {
            // no and rec go out as msg_no and msg_rec, with auto defaulting to 0.
            request(service.jpushCallBack(msg_no = no, msg_rec = rec, auto = auto), completed)
        }

        fun runningLog(data: String, completed: (Result<Any?>) -> Unit) {
            request(service.runningLog(data), completed)
        }

        /**
         * 二维码扫描返回结果
         */
        fun checkInQrCode(
            qrCodeStr: String,
            type: Int = 1,
            log_id: String?,
            completed: (Result<String>) -> Unit,
        ) {
            // Routing test shared by the borrow and return calls. A non-null appConfig whose
            // access type is not Close sends the request to service2 at a URL built from
            // url_prefix rather than apiHost; otherwise the legacy endpoint on the fixed host is
            // used. Until appConfig is set this test is false.
            if (ApiConfig.appConfig != null && ApiConfig.appConfig?.getAccessType() != AppConfigModel.AccessType.Close) {
                //ApiService2
                service2.borrowBracelet(
                    url =  ApiConfig.appConfig?.url_prefix + "borrow_bracelet",
                    contents = qrCodeStr,
                    type = "2",
                    attach = ApiConfig.appConfig?.api_preset?:"",
                    logId = log_id ?: ""
                ).also {
                    // The Result carries the log_id from the response, which the callback methods
                    // accept as lastLogId. Borrow type codes here are 2 for a QR code, 3 for an
                    // NFC card and 1 for a face.
                    requestCustom(it, completed)
                }
                // Returning here keeps the legacy request from also being sent.
                return
            }
            // The legacy QR check uses serviceCustomTimeout, so setupTimeout governs it, unlike
            // the NFC check, which uses service.
            request(
                serviceCustomTimeout.checkInQrCode(
                    qrCodeStr = qrCodeStr,
                    type = type,
                ),
                completed
            )
        }

        /**
         * nfc 卡返回结果
         */
        fun checkInNfc(nfcCardNo: String, log_id: String?, completed: (Result<Any?>) -> Unit) {
            if ( ApiConfig.appConfig != null && ApiConfig.appConfig?.getAccessType() != AppConfigModel.AccessType.Close) {
                //ApiService2
                service2.borrowBracelet(
                    url  =  ApiConfig.appConfig?.url_prefix + "borrow_bracelet",
                    contents = nfcCardNo,
                    type = "3",
                    attach = ApiConfig.appConfig?.api_preset?:"",
                    logId = log_id ?: ""
                ).also {
                    // Same borrow endpoint as the QR path, but with type 3 and the card number as
                    // contents.
                    requestCustom(it, completed)
                }
                return
            }
            // The legacy NFC check uses service with its fixed 10 s limits.
            request(service.checkInNfc(nfcCardNo), completed)
        }

        fun borrowCallBack(cardNo: String, status: CallBackType, score: Float, faceUrl: String, costTime: String, borrowCardNo: String,log_id: String? , completed: (Result<Any?>) -> Unit) {
            // On the service2 path only borrowCardNo and the log id are sent; cardNo, status,
            // score, faceUrl and costTime are used only by the legacy call.
            if ( ApiConfig.appConfig != null && ApiConfig.appConfig?.getAccessType() != AppConfigModel.AccessType.Close) {
                //ApiService2
                service2.borrowBraceletCallBack(
                    url = ApiConfig.appConfig?.url_prefix + "borrow_bracelet_call_back",
                    cardNo = borrowCardNo,
                    attach = ApiConfig.appConfig?.api_preset?:"",
                    logId = log_id?:""
                ).also {
                    requestCustom(it, completed)
                }
                return
            }
            // status is sent as its string code, 1 for SUCCESS and 2 for FAIL.
            request(service.borrowCallBack(
                cardNo = cardNo,
                status = status.params,
                score = score,
                faceUrl = faceUrl,
                costTime = costTime,
                borrow_card_no = borrowCardNo
            ), completed)
        }

        /**
         * 二维码回调
         */
        fun qrCodeCallBack(qrCodeStr: String, borrowCardNo: String,lastLogId: String? , status: CallBackType, completed: (Result<Any?>) -> Unit) {

            // qrCodeStr and status are sent only on the legacy path; the service2 callback is the
            // same endpoint that borrowCallBack and nfcCallBack use.
            if ( ApiConfig.appConfig != null && ApiConfig.appConfig?.getAccessType() != AppConfigModel.AccessType.Close) {
                //ApiService2
                service2.borrowBraceletCallBack(
                    url = ApiConfig.appConfig?.url_prefix + "borrow_bracelet_call_back",
                    cardNo = borrowCardNo,
                    attach = ApiConfig.appConfig?.api_preset?:"",
                    logId = lastLogId?:"",
                ).also {
                    requestCustom(it, completed)
                }
                return
            }
            // The legacy QR callback passes the code, the card number and the status code
            // positionally.
            request(service.qrCodeCallBack(qrCodeStr, borrowCardNo, status.params), completed)
        }


        /**
         * nfc 卡回调
         */
        fun nfcCallBack(nfcCardNo: String, borrowCardNo: String, lastLogId: String?, status: CallBackType, completed: (Result<Any?>) -> Unit) {
            // Same service2 callback as the QR variant; nfcCardNo and status reach only the legacy
            // endpoint.
            if ( ApiConfig.appConfig != null && ApiConfig.appConfig?.getAccessType() != AppConfigModel.AccessType.Close) {
                //ApiService2
                service2.borrowBraceletCallBack(
                    url = ApiConfig.appConfig?.url_prefix + "borrow_bracelet_call_back",
                    cardNo = borrowCardNo,
                    attach = ApiConfig.appConfig?.api_preset?:"",
                    logId =  lastLogId ?:""
                ).also {
                    requestCustom(it, completed)
                }
                return
            }
            request(service.nfcCallBack(nfcCardNo, borrowCardNo, status.params), completed)
        }

        /**
         * 检测借阅状态 / 借阅状态回调 分别使用type 一个检测是否存在借阅标识，一个做回调处理
         */
        fun backCallBack(borrowCardNo: String, cabinetNos: String, lastLogId :String? ,type: BackCallBackType, completed: (Result<Any?>) -> Unit) {
            //判断是否是新的service
            if ( ApiConfig.appConfig != null && ApiConfig.appConfig?.getAccessType() != AppConfigModel.AccessType.Close) {
                // CHECK selects the back_bracelet endpoint and CALLBACK selects
                // back_bracelet_call_back; both send the same card number, preset and log id.
                if(type == BackCallBackType.CHECK){   //检测状态
                    //ApiService2
                    service2.backBraceletCallBack(
                        url = ApiConfig.appConfig?.url_prefix + "back_bracelet",
                        cardNo = borrowCardNo,
                        attach = ApiConfig.appConfig?.api_preset?:"",
                        logId =  lastLogId?:""
                    )
                }else{  //状态回调
                    //ApiService2
                    service2.backBraceletCallBack(
                        url = ApiConfig.appConfig?.url_prefix + "back_bracelet_call_back",
                        cardNo = borrowCardNo,
                        attach = ApiConfig.appConfig?.api_preset?:"",
                        logId =  lastLogId?:""
                    )
                }.also {
                    requestCustom(it, completed)
                }
                return
            }

            // On the legacy path the enum's code, 1 or 2, goes as type, and cabinetNos is sent;
            // the service2 path never sends cabinetNos.
            request(service.backCallBack(borrowCardNo, cabinetNos, type.params), completed)
        }

        /**
         * 扫码查用户信息
         */
        fun getMemberByCardNo(cardNo: String, score: Float, faceUrl: String, costTime: Long, completed: (Result<MemberModel?>) -> Unit) {
            request(service.getMemberByCardNo(cardNo, score, faceUrl, costTime), completed)
        }

        /**
         * 获取用户信息（根据手机号查询）
         */
        fun getMemberByMobile(mobile: String, completed: (Result<List<MemberModel?>>) -> Unit) {
            request(service.getMemberByMobile(mobile), completed)
        }

        /**
         * 签到
         */
        fun checkIn(cardNo: String, score: Float, faceUrl: String, costTime: Long, completed: (Result<Any?>) -> Unit) {
            request(service.checkIn(cardNo, score, faceUrl, costTime), completed)
        }


        /**
         * 查询签到剩余次数
         */
        fun surplusCount(completed: (Result<Int?>) -> Unit) {
            request(service.surplusCount(), completed)
        }

        /**
         * 从后台拿到人脸信息,人脸图片Base64编码
         */
        fun searchUser(imgBase64: String, fileName: String, completed: (Result<BaiduFaceResultModel?>) -> Unit) {
            // Same test as cehckEnable, done before ApiConfig.livenessMode is read.
            if (!ApiConfig.isInit) {
                completed(Result.failure(ApiException("未配置 context")))
                return
            }

            // Liveness mode NONE sends type 0, and every other mode sends 1.
            val type = when(ApiConfig.livenessMode) {
                ApiConfig.LivenessMode.NONE -> 0
                else -> 1
            }
            request(service.searchUser(fileName,type,imgBase64), {
                if (it.isSuccess) {
                    val data = it.getOrThrow()
                    var userList: ArrayList<BaiduUserModel> = arrayListOf()
                    // map is used only to fill userList. Each server entry keeps its score and
                    // card_no, while user_id and mobile get fixed placeholder text, so callers can
                    // rely only on the first two.
                    data.map {
                        val model = BaiduUserModel(
                            user_id = "unknow",
                            score = it.score,
                            card_no = it.card_no,
                            mobile = "unknow"
                        )
                        userList.add(model)
                    }

                    // The token is fixed placeholder text. An empty server list gives a model with
                    // an empty user list, which is still reported as success.
                    val model = BaiduFaceResultModel("noToken", userList)

                    completed(Result.success(model))
                }
                val exception = it.exceptionOrNull()
                if (exception != null) {
                    completed(Result.failure(exception))
                }
            })
        }

        /**
         * 获取百度账号
         */
        fun getBaiduAccount(completed: (Result<List<String>>) -> Unit) {
            request(service.getBaiduAccount(), completed)
        }

        fun getAppConfig(completed: (Result<AppConfigModel?>) -> Unit) {
            request(service.getAppConfig(), {
                if (it.isSuccess) {
                    val data = it.getOrThrow()
                    // Storing appConfig here switches on the service2 routing in the borrow and
                    // return methods, unless its access type is Close. A failure leaves the
                    // previous appConfig in place.
                    ApiConfig.appConfig = data
                    completed(Result.success(data))
                }
                val exception = it.exceptionOrNull()
                if (exception != null) {
                    completed(Result.failure(exception))
                }
            })
        }

        fun getVersion(completed: (Result<VersionModel>) -> Unit) {
            request(service.getVersion(), {
                if (it.isSuccess) {
                    // Plain pass-through of the version model; nothing is cached.
                    val data = it.getOrThrow()
                    completed(Result.success(data))
                }
                val exception = it.exceptionOrNull()
                if (exception != null) {
                    completed(Result.failure(exception))
                }
            })
        }

        fun customFaceVerify(url: String, imgBase64: String, lastLogId: String? ,  completed: (Result<String>) -> Unit) {
            // This method has three paths. HalfOpen runs a face search through BaiduFaceApi first
            // and borrows with the matched user_id. Other non-Close modes send the image itself as
            // contents. Without such a config the image goes to the caller's url.
            if (ApiConfig.appConfig != null && ApiConfig.appConfig?.getAccessType() != AppConfigModel.AccessType.Close) {
                if(ApiConfig.appConfig?.getAccessType() == AppConfigModel.AccessType.HalfOpen){
                    //1 调用从台查询接口
                    BaiduFaceApi.search(imgBase64, fileName = "${ApiConfig.macAddr}-${Date().time}.jpg", completed = {
                        if(it.isSuccess){
                            // find returns the first entry above 80 in list order, not the best
                            // score. With scores 75, 85 and 90 it picks 85, and a score of exactly
                            // 80 does not match.
                            val user = it.getOrThrow().user_list.find { it.score > 80 }  //当前分数 不能低于80分
                            if(user != null){
                                //2 调用从台的借阅 返回了个log用于回调
                                service2.borrowBracelet(
                                    url = ApiConfig.appConfig?.url_prefix + "borrow_bracelet",
                                    contents = user.user_id,  //这里使用user_id
                                    type = "1",
                                    attach = ApiConfig.appConfig?.api_preset?:"",
                                    logId = lastLogId ?: ""
                                ).also {
                                    // The user_id from the search becomes the borrow contents,
                                    // with type 1 as on the direct-image path.
                                    requestCustom(it, completed)
                                }
                            }else{
                                // When no user is above the threshold, the call fails with the
                                // not_found_user text, read from the weak context while it is
                                // still alive.
                                val s = ApiConfig.weakContext?.get()?.getString(R.string.not_found_user) ?: ""
                                completed(Result.failure(ApiException(s)))

                            }
                        }
                        val exception = it.exceptionOrNull()
                        if (exception != null) {
                            // Reached only when the search itself failed, since a success has no
                            // exception.
                            completed(Result.failure(exception))
                        }
                    })
                }else{  //直接传图片
                    //ApiService2
                    service2.borrowBracelet(
                        url = ApiConfig.appConfig?.url_prefix + "borrow_bracelet",
                        contents = imgBase64,
                        type = "1",
                        attach = ApiConfig.appConfig?.api_preset?:"",
                        logId = lastLogId ?: ""
                    ).also {
                        // Here the Base64 image itself is sent as contents instead of a user id.
                        requestCustom(it, completed)
                    }
                }
                return
            }
            // The third argument is a fixed 1; as with the other requestCustom calls, the result
            // is the returned log_id.
            requestCustom(service2.customFaceVerify(
                url,
                imgBase64,
                1,
            ), completed)
        }

        /**
         * 自助用户照片回传和签到
         */
        fun selfFaceCallBack(logId: String, borrowCardNo: String, isSuccess: Boolean, faceUrl: String, costTime: Long, completed: (Result<Any?>) -> Unit) {
            // Success is sent as 1 and failure as 2.
            request(service.selfFaceCallBack(logId, borrowCardNo, if (isSuccess) 1 else 2, faceUrl, costTime), completed)
        }

        /**
         * 获取付款二维码
         */
        fun getPaymentCode(money: Float, deposit: Float, context: Context?, completed: (Result<OrderModel?>) -> Unit) {
            // The context goes to ResponseSubscriber along with the request.
            request(service.getPaymentCode(money, deposit), completed, context)
        }

        /**
         * 查询订单
         */
        fun searchOrder(orderNo: String, completed: (Result<OrderResultModel?>) -> Unit) {
            request(service.searchOrder(orderNo), completed)
        }

        fun orderCallBack(orderNo: String, bracelet_card_no: String ,statusType: BraceletStatusType, completed: (Result<Any?>) -> Unit) {
            // statusType sends 2 for SUCCESS and 4 for FAIL.
            request(service.orderCallBack(orderNo, bracelet_card_no ,statusType.params), completed)
        }

        fun offLineDataUpload(jsonStr: String, completed: (Result<Any?>) -> Unit) {
            request(service.offLineDataUpload(jsonStr), completed)
        }


        //================
        //验证激活
        //================
        fun verifyDate(completed: (Result<ActiveModel?>) -> Unit) {
            request(service.verifyDate(), completed)
        }

        fun activation(completed: (Result<Any?>) -> Unit) {
            request(service.activation(), completed)
        }

        //======================================================================
        //=================扫码后的用户信息================
        //======================================================================
        fun getCodeUserInfoMode(mobile: String,context: Context?, completed: (Result<CodeUserInfoModel>) -> Unit) {
            request(service.getCodeUserInfoMode(mobile), completed, context)
        }

        //============================绑定人脸=========================
        fun bindFace(
            mobile: String,
            card_no: String,
            interface_id: Int,
            image: String,
            context: Context?,
            completed: (Result<Any?>) -> Unit
        ) {
            // interface_id is sent as its decimal string.
            request(
                service.bindFace(
                    mobile,
                    card_no,
                    interface_id.toString(),
                    image
                ),
                completed,
                context
            )
        }

        //=====================与更新服务器交互===================
        fun getVersionList(completed: (Result<List<VersionModel>?>) -> Unit) {
            request(service.getVersionList(), completed)
        }

        /**
         * 下载文件，直接返回原始响应
         */
        fun download(fileUrl: String, completed: (Result<Response<ResponseBody>?>) -> Unit, context: Context? = null, thread: Scheduler = AndroidSchedulers.mainThread()) {
            // Uses serviceDownload for its 180 s limits, turns writeResponse off for this call,
            // and delivers the Response object. The thread parameter lets a caller receive it off
            // the main thread, for example on Schedulers.io() when it will write the body to a
            // file.
            requestCustomRespose(serviceDownload.download(fileUrl), completed, context, isWriteResponseLog = false, thread = thread)
        }

        //=========================================================================
        //下面是通用接口
        //=========================================================================

        /**
         * 用来拉取后台接口数据
         */
        fun <T> request(
            observable: Observable<RobotResponse<T>>,
            completed: (Result<T>) -> Unit,
            context: Context? = null,
            isWriteRequestLog: Boolean = true,
            isWriteResponseLog: Boolean = true,
            thread: Scheduler = AndroidSchedulers.mainThread(),
            needToastTips: Boolean = true
        ) {
            // cehckEnable reports a failure through completed synchronously on the calling thread,
            // before anything is subscribed.
            if (!cehckEnable(completed)) { return }
            // These flags live in ApiConfig and are set back to true in both onNext and onError.
            ApiConfig.writeRequest = isWriteRequestLog      //是否将消息写入到日志中
            ApiConfig.writeResponse = isWriteResponseLog
            // Network work runs on the io scheduler, and the callback runs on thread, which is the
            // main thread by default.
            observable
                .subscribeOn(Schedulers.io())
                .observeOn(thread)
                .subscribe(object: ResponseSubscriber<RobotResponse<T>>(context, needToastTips) {
                    override fun onNext(t: RobotResponse<T>) {
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true
                        // Only data is passed on, and the rest of RobotResponse is dropped.
                        // Because T is erased, the cast makes no runtime check, so a null data
                        // arrives as a success.
                        completed(Result.success(t.data as T))
                    }

                    override fun onError(e: Throwable) {
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true
                        // ResponseSubscriber's own error handling runs before the error is logged
                        // and passed to completed.
                        super.onError(e)
                        OCMLogger.write("Rquest Error: ${e.localizedMessage ?: e.toString()}")
                        // The three timeout types become an ApiException with a localized message;
                        // without a live weak context that message is blank. Any other error,
                        // including an ApiException, is passed on unchanged.
                        if (e is TimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.net_bad) ?: ""
                            completed(Result.failure(ApiException(s)))
                        } else if (e is ConnectTimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.connect_timeout) ?: ""
                            completed(Result.failure(ApiException(s)))
                        }else if(e is SocketTimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.request_timeout) ?: ""
                            completed(Result.failure(ApiException(s)))
                        } else {
                            completed(Result.failure(e))
                        }
                    }
                })
        }

        /**
         * 用来下载共用
         */
        fun <T : Any> requestCustomRespose(
            observable: Observable<T>,
            completed: (Result<T>) -> Unit,
            context: Context? = null,
            isWriteRequestLog: Boolean = true,
            isWriteResponseLog: Boolean = true,
            thread: Scheduler = AndroidSchedulers.mainThread()
        ) {
            // Same flow as request, but the emitted value itself is the result, with no data field
            // to unwrap.
            if (!cehckEnable(completed)) { return }
            ApiConfig.writeRequest = isWriteRequestLog      //是否将消息写入到日志中
            ApiConfig.writeResponse = isWriteResponseLog
            observable
                .subscribeOn(Schedulers.io())
                .observeOn(thread)
                .subscribe(object: ResponseSubscriber<T>(context) {
                    override fun onNext(t: T) {
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true
                        completed(Result.success(t))
                    }

                    override fun onError(e: Throwable) {
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true
                        super.onError(e)
                        // Logged the same way as in request, after ResponseSubscriber's handling.
                        OCMLogger.write("Rquest Error: ${e.localizedMessage ?: e.toString()}")
                        if (e is TimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.net_bad) ?: ""
                            completed(Result.failure(ApiException(s)))
                        } else if (e is ConnectTimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.connect_timeout) ?: ""
                            completed(Result.failure(ApiException(s)))
                        }else if(e is SocketTimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.request_timeout) ?: ""
                            completed(Result.failure(ApiException(s)))
                        } else {
                            completed(Result.failure(e))
                        }
                    }
                })
        }

        /**
         * 用来取从台的数据，只返回 log_id
         */
        fun requestCustom(
            observable: Observable<CustomResponse>,
            completed: (Result<String>) -> Unit,
            context: Context? = null,
            isWriteRequestLog: Boolean = true,
            isWriteResponseLog: Boolean = true,
            thread: Scheduler = AndroidSchedulers.mainThread()
        ) {
            if (!cehckEnable(completed)) { return }
            ApiConfig.writeRequest = isWriteRequestLog      //是否将消息写入到日志中
            ApiConfig.writeResponse = isWriteResponseLog
            observable
                .subscribeOn(Schedulers.io())
                .observeOn(thread)
                .subscribe(object: ResponseSubscriber<CustomResponse>(context) {
                    // The result is the response's log_id, or empty text when it is absent. Here
                    // completed runs before the log flags are reset, the reverse of the order in
                    // request.
                    override fun onNext(t: CustomResponse) {
                        completed(Result.success(t.log_id ?: ""))
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        OCMLogger.write("Rquest Error: ${e.localizedMessage ?: e.toString()}")
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true

                        // Same timeout mapping as in request and requestCustomRespose.
                        if (e is TimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.net_bad) ?: ""
                            completed(Result.failure(ApiException(s)))
                        } else if (e is ConnectTimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.connect_timeout) ?: ""
                            completed(Result.failure(ApiException(s)))
                        }else if(e is SocketTimeoutException){
                            val s = ApiConfig.weakContext?.get()?.getString(R.string.request_timeout) ?: ""
                            completed(Result.failure(ApiException(s)))
                        } else {
                            completed(Result.failure(e))
                        }
                    }
                })
        }

        /**
         * Checks, in order, that ApiConfig is initialized and that the network is available. The
         * first check that fails sends an ApiException to completed and returns false, so the
         * caller must return without subscribing.
         */
        private fun <T> cehckEnable(completed: (Result<T>) -> Unit): Boolean {
            if (!ApiConfig.isInit) {
                completed(Result.failure(ApiException("未配置 context")))
                return false
            }
            if (!ApiConfig.isNetworkAvailable()) {
                completed(Result.failure(ApiException("当前网络不可用")))
                return false
            }
            return true
        }
    }

    /**
     * Codes sent as the status field of the legacy callback calls.
     */
    enum class CallBackType(val params: String) {
        SUCCESS("1"),
        FAIL("2")
    }

    /**
     * On the legacy path the code goes as type; on the service2 path the constant chooses the
     * endpoint instead.
     */
    enum class BackCallBackType(val params: String) {
        CHECK("1"),
        CALLBACK("2")
    }

    /**
     * Integer codes, unlike the string codes of the two enums above; only orderCallBack sends
     * them.
     */
    enum class BraceletStatusType(val params: Int) {
        SUCCESS(2),
        FAIL(4)
    }
}
