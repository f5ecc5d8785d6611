/*
 * Wraps the coach backend behind callback methods, using three Retrofit clients built on one
 * shared OkHttp base and an appConfig that decides which route each call takes. The three clients
 * differ only in their response converter. Each call reads appConfig.access_type: the value 1 uses
 * service, which returns typed results. Other values send a request to url_prefix plus an endpoint
 * name, using notVerifyService, then check the response code and map the reply into the same
 * PTModel or LessonModel types. faceVerification also branches, between custom_service and local
 * BaiduFaceApi.search. Call getAppConfig first so later calls use the server's config rather than
 * the default set in init; setHost rebuilds all three clients.
 */
package com.pelvono.serverapi.network

import android.app.Activity
import android.content.Context

import com.pelvono.base.bean.PTModel
import com.pelvono.base.extension.showToast
import com.pelvono.serverapi.R
import com.pelvono.serverapi.convert.ApiException
import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.convert.ResponseConvertFactory
import com.pelvono.serverapi.convert.ResponseConvertFactory2
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.data.CoachAppConfig
import com.pelvono.serverapi.data.LessonModel
import com.pelvono.serverapi.data.OpenResponseModel

import java.util.concurrent.TimeUnit

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton whose init block runs on first access, so RobotApi.apiHost and BaiduFaceApi.isDebug
 * are read at that moment. Changes to them after that point only take effect through setHost.
 */
object CoachApi {
    /**
     * Every request method reads access_type, url_prefix and api_preset from this value when it is
     * called. It is public, so replacing it switches the route of all calls made afterwards.
     */
    var appConfig: CoachAppConfig
    /**
     * Parses responses with ResponseConvertFactory. This is the only client used when access_type
     * is 1.
     */
    private var service: ICoachApi
    /**
     * Parses responses with ResponseConvertFactory2. Only faceVerification uses it, and only when
     * access_type is 3.
     */
    private var custom_service: ICoachApi
    /**
     * Uses plain Gson conversion, so callers receive the raw response model and must check its
     * code field themselves, as ptList and classList do.
     */
    private var notVerifyService: ICoachApi

    /**
     * Builds the three clients in the same way, changing only the converter. Each one gets its own
     * builder derived from ApiClientFactory.okHttpClient, so adding interceptors or timeouts here
     * leaves the shared client unchanged.
     */
    init {
        //验证操作相关服务Retrofit
        val interceptor = HttpLoggingInterceptor()
        // Only the last assignment takes effect, so the logger records full bodies.
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        val clientBuilder = ApiClientFactory.okHttpClient.newBuilder()
        // This is added as an application interceptor, so it runs once per call even in release
        // builds.
        clientBuilder.addInterceptor(RequestInterceptor())
        // The logger is attached as a network interceptor only in debug builds. Release builds
        // therefore log nothing from this client.
        if (BaiduFaceApi.isDebug) {
            clientBuilder.addNetworkInterceptor(interceptor)
        }
        // The connect, read and write timeouts are each set to 10 seconds and override whatever
        // values the base client carries.
        clientBuilder.connectTimeout(10L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(10L, TimeUnit.SECONDS)
        val retrofitBuilder = Retrofit.Builder()
        // This converter is the only difference between service and the other two clients.
        retrofitBuilder.addConverterFactory(ResponseConvertFactory.create())
        retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder.client(clientBuilder.build())
        // The base URL has to end with "/", which is why one is appended here. RobotApi.apiHost
        // must be a bare host name with no scheme.
        retrofitBuilder.baseUrl("https://" + RobotApi.apiHost + "/")
        service = retrofitBuilder.build().create(ICoachApi::class.java)

        //自定义调用服务Retrofit
        val interceptor2 = HttpLoggingInterceptor()
        interceptor2.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor2.level = HttpLoggingInterceptor.Level.BODY
        val clientBuilder2 = ApiClientFactory.okHttpClient.newBuilder()
        clientBuilder2.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            clientBuilder2.addNetworkInterceptor(interceptor2)
        }
        clientBuilder2.connectTimeout(10L, TimeUnit.SECONDS)
        clientBuilder2.readTimeout(10L, TimeUnit.SECONDS)
        clientBuilder2.writeTimeout(10L, TimeUnit.SECONDS)
        val retrofitBuilder2 = Retrofit.Builder()
        // This converter is what makes custom_service differ from service; the rest of the setup
        // is identical.
        retrofitBuilder2.addConverterFactory(ResponseConvertFactory2.create())
        retrofitBuilder2.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder2.client(clientBuilder2.build())
        retrofitBuilder2.baseUrl("https://" + RobotApi.apiHost + "/")
        custom_service = retrofitBuilder2.build().create(ICoachApi::class.java)

        //无需验证相关服务Retrofit
        val interceptor3 = HttpLoggingInterceptor()
        interceptor3.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor3.level = HttpLoggingInterceptor.Level.BODY
        val clientBuilder3 = ApiClientFactory.okHttpClient.newBuilder()
        clientBuilder3.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            clientBuilder3.addNetworkInterceptor(interceptor3)
        }
        clientBuilder3.connectTimeout(10L, TimeUnit.SECONDS)
        clientBuilder3.readTimeout(10L, TimeUnit.SECONDS)
        clientBuilder3.writeTimeout(10L, TimeUnit.SECONDS)
        val retrofitBuilder3 = Retrofit.Builder()
        // With plain Gson conversion, a non-1 code still reaches the caller as a success.
        retrofitBuilder3.addConverterFactory(GsonConverterFactory.create())
        retrofitBuilder3.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder3.client(clientBuilder3.build())
        retrofitBuilder3.baseUrl("https://" + RobotApi.apiHost + "/")
        notVerifyService = retrofitBuilder3.build().create(ICoachApi::class.java)
        // The default is used until getAppConfig succeeds or a caller assigns appConfig directly.
        appConfig = CoachAppConfig(1, "", "", 1, 1)
    }

    /**切换服务地址，重建全部服务*/
    fun setHost(host: String) {
        //验证操作相关服务Retrofit
        val interceptor = HttpLoggingInterceptor()
        // Repeats the init construction with host in place of RobotApi.apiHost. Each method reads
        // the service fields when it runs, so only calls made afterwards reach the new host.
        // appConfig is not changed.
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        val clientBuilder = ApiClientFactory.okHttpClient.newBuilder()
        clientBuilder.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            clientBuilder.addNetworkInterceptor(interceptor)
        }
        clientBuilder.connectTimeout(10L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(10L, TimeUnit.SECONDS)
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.addConverterFactory(ResponseConvertFactory.create())
        retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder.client(clientBuilder.build())
        retrofitBuilder.baseUrl("https://$host/")
        service = retrofitBuilder.build().create(ICoachApi::class.java)

        //自定义调用服务Retrofit
        val interceptor2 = HttpLoggingInterceptor()
        interceptor2.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor2.level = HttpLoggingInterceptor.Level.BODY
        val clientBuilder2 = ApiClientFactory.okHttpClient.newBuilder()
        clientBuilder2.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            clientBuilder2.addNetworkInterceptor(interceptor2)
        }
        clientBuilder2.connectTimeout(10L, TimeUnit.SECONDS)
        clientBuilder2.readTimeout(10L, TimeUnit.SECONDS)
        clientBuilder2.writeTimeout(10L, TimeUnit.SECONDS)
        val retrofitBuilder2 = Retrofit.Builder()
        retrofitBuilder2.addConverterFactory(ResponseConvertFactory2.create())
        retrofitBuilder2.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder2.client(clientBuilder2.build())
        retrofitBuilder2.baseUrl("https://$host/")
        custom_service = retrofitBuilder2.build().create(ICoachApi::class.java)

        //无需验证相关服务Retrofit
        val interceptor3 = HttpLoggingInterceptor()
        interceptor3.level = HttpLoggingInterceptor.Level.HEADERS
        interceptor3.level = HttpLoggingInterceptor.Level.BODY
        val clientBuilder3 = ApiClientFactory.okHttpClient.newBuilder()
        clientBuilder3.addInterceptor(RequestInterceptor())
        if (BaiduFaceApi.isDebug) {
            clientBuilder3.addNetworkInterceptor(interceptor3)
        }
        clientBuilder3.connectTimeout(10L, TimeUnit.SECONDS)
        clientBuilder3.readTimeout(10L, TimeUnit.SECONDS)
        clientBuilder3.writeTimeout(10L, TimeUnit.SECONDS)
        val retrofitBuilder3 = Retrofit.Builder()
        retrofitBuilder3.addConverterFactory(GsonConverterFactory.create())
        retrofitBuilder3.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder3.client(clientBuilder3.build())
        retrofitBuilder3.baseUrl("https://$host/")
        notVerifyService = retrofitBuilder3.build().create(ICoachApi::class.java)
    }

    /**系统配置信息*/
    fun getAppConfig(completed: (Result<CoachAppConfig>) -> Unit) {
        // The "1" argument is sent with every config request.
        RobotApi.request(service.getAppConfig("1"), {
            // A Result is either a success or a failure, so exactly one of the two blocks below
            // calls completed.
            if (it.isSuccess) {
                // The config is stored before completed runs, so the callback and any call made
                // from inside it already see the new access_type.
                this.appConfig = it.getOrThrow()
                completed(Result.success(appConfig))
            }
            it.exceptionOrNull()?.let { error ->
                completed(Result.failure(error))
            }
        })
    }

    /**租户私教列表*/
    fun ptList(context: Context?, completed: (Result<List<PTModel>>) -> Unit) {
        // With access_type 1, the typed result is passed straight through. Otherwise the raw
        // pt_list reply is validated and converted below.
        if (appConfig.access_type == 1) {
            RobotApi.request(
                service.getPTEmployeeList(),
                completed,
                context
            )
        } else {
            RobotApi.requestCustomRespose(
                notVerifyService.ptList(
                    appConfig.url_prefix + "pt_list", appConfig.api_preset
                ),
                {
                    // A transport or parsing failure is forwarded, and the isSuccess block below
                    // is then skipped.
                    it.exceptionOrNull()?.let { error ->
                        completed(Result.failure(error))
                    }
                    if (it.isSuccess) {
                        val result = it.getOrThrow()
                        // Any code other than 1 is treated as a server-side failure. The message
                        // is shown as a toast if the weakly held context still exists, and it is
                        // also returned as an ApiException.
                        if (result.code != 1) {
                            ApiConfig.weakContext?.get()?.showToast(result.msg)
                            completed(Result.failure(ApiException(result.msg)))
                        } else {
                            // An empty data list gives a successful empty list. pt_id fills both
                            // EmployeeID and EmployeeCardNo, so an item with pt_id "P7" yields
                            // "P7" for both, and the mobile number is left empty.
                            val data = result.data.map { ptItem ->
                                val pt = PTModel()
                                pt.EmployeeID = ptItem.pt_id
                                pt.EmployeeName = ptItem.pt_name
                                pt.EmployeeCardNo = ptItem.pt_id
                                pt.EmployeeMobile = ""
                                return@map pt
                            }
                            completed(Result.success(data))
                        }
                    }
                }, context
            )
        }
    }


    /**获取预约列表*/
    fun classList(
        type: Int,
        ptId: String,
        ptCardNo: String,
        activity: Activity?,
        completed: (Result<List<LessonModel>>) -> Unit
    ) {
        // type is only sent on the class_list route. The access_type 1 request takes just ptId and
        // ptCardNo.
        if (appConfig.access_type == 1) {
            RobotApi.request(
                service.getReservationList(ptId, ptCardNo),
                completed, activity
            )
        } else {
            // The type is sent as text, so 2 becomes "2". url_prefix is joined to the endpoint
            // name with no separator, so it must already end with whatever the server expects.
            RobotApi.requestCustomRespose(
                notVerifyService.classList(
                    appConfig.url_prefix + "class_list",
                    appConfig.api_preset, type.toString(), ptId
                ),
                {
                    it.exceptionOrNull()?.let { error ->
                        completed(Result.failure(error))
                    }
                    if (it.isSuccess) {
                        val result = it.getOrThrow()
                        if (result.code != 1) {
                            ApiConfig.weakContext?.get()?.showToast(result.msg)
                            completed(Result.failure(ApiException(result.msg)))
                        } else {
                            // Fields the class_list reply does not provide are set to empty
                            // strings rather than left unset. member_id fills both MemberID and
                            // MemberCardNo.
                            val data = result.data.map { classItem ->
                                LessonModel().apply {
                                    PTReservationID = classItem.class_id
                                    ReservationTime = classItem.class_time
                                    ReservationStatus = classItem.class_status
                                    ReservationEmployeeName = classItem.pt_name
                                    EmployeeName = classItem.pt_name
                                    MemberID = classItem.member_id
                                    MemberName = classItem.member_name
                                    MemberMobile = ""
                                    MemberCardNo = classItem.member_id
                                    LessonName = classItem.class_name
                                    StillNumber = ""
                                    // class_num is turned into text because ReservationNumber is
                                    // later sent back as a string by endClass.
                                    ReservationNumber = classItem.class_num.toString()
                                    LessonStartTime = ""
                                    LessonEndTime = ""
                                }
                            }
                            completed(Result.success(data))
                        }
                    }
                }, activity
            )
        }
    }

    /**开始上课
     * access_type=1 准入方式1
     *
     * 其他:事件开始
     * */
    fun beginClass(
        img_url: String,
        cost_time: Long,
        ptScore: Float,
        memberScore: Float,
        lessonModel: LessonModel,
        ptModel: PTModel,
        statusText: String,
        activity: Activity?,
        completed: (Result<Any>) -> Unit
    ) {
        // Delegates with a fixed class type of 2.
        beginClass(
            img_url,
            cost_time,
            ptScore,
            memberScore,
            lessonModel,
            ptModel,
            statusText,
            2,
            activity,
            completed
        )
    }

    /**
     * The response body is discarded on both routes, and success is always reported as an empty
     * string. The access_type 1 route sends the whole face-check context, including scores, cost
     * and liveness mode. The other route sends only the reservation, coach and member ids.
     */
    fun beginClass(
        img_url: String,
        cost_time: Long,
        ptScore: Float,
        memberScore: Float,
        lessonModel: LessonModel,
        ptModel: PTModel,
        statusText: String,
        classType: Int,
        activity: Activity?,
        completed: (Result<Any>) -> Unit
    ) {
        // The employee id, member id and reservation id each appear twice among the arguments, so
        // keep their order in line with ICoachApi when changing this call.
        if (appConfig.access_type == 1) {
            RobotApi.request(
                service.doLessonStartWithOutCallBack(
                    ptModel.EmployeeID, //操作者工号
                    lessonModel.MemberID,//会员ID
                    lessonModel.PTReservationID,//预约ID
                    ptModel.EmployeeID,//私教工号
                    lessonModel.MemberID,
                    lessonModel.PTReservationID,
                    lessonModel.ReservationNumber,
                    classType.toString(),
                    lessonModel.MemberCardNo,//会员卡号
                    ptModel.EmployeeCardNo,//私教卡号
                    img_url,//人脸照片
                    lessonModel.MemberMobile,//会员手机号
                    ptModel.EmployeeMobile,//私教手机号
                    lessonModel.LessonName,//课程名
                    ptModel.EmployeeName,//操作者名字
                    lessonModel.MemberName,//会员名
                    cost_time.toString(),//人脸比对花费时间
                    statusText,
                    ptScore.toString(),
                    memberScore.toString(),
                    "活体: ${ApiConfig.livenessMode.params}",
                    "",
                    "11"
                ), {
                    it.exceptionOrNull()?.let { error ->
                        completed(Result.failure(error))
                    }
                    if (it.isSuccess) {
                        completed(Result.success(""))
                    }
                },
                activity
            )
        } else {
            RobotApi.requestCustomRespose(
                notVerifyService.classBeginAndEnd(
                    appConfig.url_prefix + "class_begin",
                    appConfig.api_preset, lessonModel.PTReservationID,
                    ptModel.EmployeeID, lessonModel.MemberID, ""
                ), {
                    // A failure here is not shown as a toast, unlike in ptList and classList. The
                    // caller gets only the ApiException message.
                    it.exceptionOrNull()?.let { error ->
                        completed(Result.failure(error))
                    }
                    if (it.isSuccess) {
                        val result = it.getOrThrow()
                        if (result.code != 1) {
                            completed(Result.failure(ApiException(result.msg)))
                        } else {
                            completed(Result.success(""))
                        }
                    }
                }, activity
            )
        }
    }

    /**结束上课
     * access_type=1 准入方式1
     *
     * 其他:事件结束
     * */
    fun endClass(
        img_url: String,
        cost_time: Long,
        ptScore: Float,
        memberScore: Float,
        lessonModel: LessonModel,
        ptModel: PTModel,
        statusText: String,
        activity: Activity?,
        completed: (Result<Any>) -> Unit
    ) {
        // Delegates with an empty privateCardId.
        endClass(
            img_url,
            cost_time,
            ptScore,
            memberScore,
            lessonModel,
            ptModel,
            statusText,
            "",
            activity,
            completed
        )
    }

    /**
     * This mirrors the beginClass overload with two differences: the class type sent is always
     * "2", and privateCardId takes the slot that beginClass fills with an empty string.
     */
    fun endClass(
        img_url: String,
        cost_time: Long,
        ptScore: Float,
        memberScore: Float,
        lessonModel: LessonModel,
        ptModel: PTModel,
        statusText: String,
        privateCardId: String,
        activity: Activity?,
        completed: (Result<Any>) -> Unit
    ) {
        if (appConfig.access_type == 1) {
            RobotApi.request(
                service.doLessonEndWithOutCallBack(
                    ptModel.EmployeeID, //操作者工号
                    lessonModel.MemberID,//会员ID
                    lessonModel.PTReservationID,//预约ID
                    ptModel.EmployeeID,//私教工号
                    lessonModel.MemberID,
                    lessonModel.PTReservationID,
                    lessonModel.ReservationNumber,
                    "2",
                    lessonModel.MemberCardNo,//会员卡号
                    ptModel.EmployeeCardNo,//私教卡号
                    img_url,//人脸照片
                    lessonModel.MemberMobile,//会员手机号
                    ptModel.EmployeeMobile,//私教手机号
                    lessonModel.LessonName,//课程名
                    ptModel.EmployeeName,//操作者名字
                    lessonModel.MemberName,//会员名
                    cost_time.toString(),//人脸比对花费时间
                    statusText,
                    ptScore.toString(),
                    memberScore.toString(),
                    "活体: ${ApiConfig.livenessMode.params}",
                    privateCardId,
                    "11"
                ), {
                    it.exceptionOrNull()?.let { error ->
                        completed(Result.failure(error))
                    }
                    if (it.isSuccess) {
                        completed(Result.success(""))
                    }
                },
                activity
            )
        } else {
            // This sends the reservation number that classList built from class_num, so a
            // LessonModel made there can be passed back here unchanged.
            RobotApi.requestCustomRespose(
                notVerifyService.classBeginAndEnd(
                    appConfig.url_prefix + "class_end",
                    appConfig.api_preset, lessonModel.PTReservationID,
                    ptModel.EmployeeID, lessonModel.MemberID, lessonModel.ReservationNumber
                ), {
                    it.exceptionOrNull()?.let { error ->
                        completed(Result.failure(error))
                    }
                    if (it.isSuccess) {
                        val result = it.getOrThrow()
                        if (result.code != 1) {
                            completed(Result.failure(ApiException(result.msg)))
                        } else {
                            completed(Result.success(""))
                        }
                    }
                }, activity
            )
        }
    }

    /** 指纹对应的私教与会员信息
     * access_type=1：请求服务
     * 其他：直接返回 ''
     * */
    fun getFingerPTAndMember(
        employeeID: String,
        employeeCardNo: String,
        activity: Activity?,
        completed: (Result<Any>) -> Unit
    ) {
        // On any route other than 1 there is no request, and completed runs at once with an empty
        // string.
        if (appConfig.access_type == 1) {
            RobotApi.request(
                service.getFingerPTAndMember(
                    employeeID, employeeCardNo
                ),
                completed,
                activity
            )
        } else {
            completed(Result.success(""))
        }
    }

    /**
     * With access_type 3, the server is asked to verify the face, and success returns -1f rather
     * than a similarity score. Otherwise the image is searched locally and the score of the first
     * acceptable match is returned.
     */
    fun faceVerification(
        userId: String,
        imageBase64: String,
        completed: (Result<Float>) -> Unit
    ) {
        // requestCustom is used here instead of requestCustomRespose, so any code check depends on
        // ResponseConvertFactory2 rather than on this callback.
        if (appConfig.access_type == 3) {
            RobotApi.requestCustom(
                custom_service.faceVerification(
                    appConfig.url_prefix + "face_verification",
                    appConfig.api_preset, userId, imageBase64
                ), {
                    it.exceptionOrNull()?.let { error ->
                        completed(Result.failure(error))
                    }
                    if (it.isSuccess) {
                        completed(Result.success(-1f))
                    }
                })
        } else {
            // userId may list several ids separated by commas. The face counts as matched if it
            // belongs to any of them.
            val userIdList = userId.split(",")
            BaiduFaceApi.search(imageBase64, "baiduface") {
                if (it.isSuccess) {
                    val result = it.getOrThrow()
                    // find returns the first qualifying entry in list order, not the highest
                    // score. For ids "a,b" and entries (c, 95) then (b, 85), it picks b and
                    // returns 85f. A score of exactly 80 is rejected.
                    val user = result.user_list.find { user ->
                        user.score > 80.0 && userIdList.contains(user.user_id)
                    }
                    if (user != null) {
                        completed(Result.success(user.score.toFloat()))
                    } else {
                        // If the context has already been released, the exception carries an empty
                        // message instead of the not-found text.
                        completed(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.not_found_user) ?: "")))
                    }
                }
                it.exceptionOrNull()?.let { error ->
                    completed(Result.failure(error))
                }
            }
        }
    }

    /**
     * Turns a non-1 code into an ApiException failure passed to completed and returns false. For
     * code 1 it calls nothing and returns true, leaving the success call to the caller.
     */
    private fun <T> checkResult(
        result: OpenResponseModel<T>,
        completed: (Result<T>) -> Unit
    ): Boolean {
        if (result.code != 1) {
            completed(Result.failure(ApiException(result.msg)))
            return false
        } else {
            return true
        }
    }
}
