/*
 * Declares the Retrofit endpoints the device calls on its backend: each method maps to one HTTP
 * request and returns an RxJava Observable that emits the parsed reply. Most calls post to paths
 * relative to the base URL and decode into RobotResponse around a typed payload, while the @Url
 * calls post to a full address given at call time and decode into CustomResponse. In form-encoded
 * calls the wire key comes from each @Field annotation, not the Kotlin parameter name. download
 * alone uses GET and returns the raw streamed body.
 */
package com.pelvono.serverapi.network

import com.pelvono.base.bean.AppConfigModel
import com.pelvono.base.bean.EquipmentInfoBean
import com.pelvono.serverapi.data.ActiveModel
import com.pelvono.serverapi.data.CodeUserInfoModel
import com.pelvono.serverapi.data.CustomResponse
import com.pelvono.serverapi.data.DisplayModel
import com.pelvono.serverapi.data.MemberModel
import com.pelvono.serverapi.data.OrderModel
import com.pelvono.serverapi.data.OrderResultModel
import com.pelvono.serverapi.data.RobotResponse
import com.pelvono.serverapi.data.SearchUserModel
import com.pelvono.serverapi.data.VersionModel

import io.reactivex.rxjava3.core.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface IRobotApi {

    @POST("Api/RobotApiV3/GetEquipmentInfo")
    fun getEquipmentInfo(): Observable<RobotResponse<EquipmentInfoBean>>

    @POST("Api/RobotApiV3/GetAppConfig")
    fun getAppConfig(): Observable<RobotResponse<AppConfigModel>>

    /**
     * fileName goes in the URL query string while live_model and image go in the form body, so
     * fileName "a.jpg" posts to Api/RobotApiV3/SearchUser?fileName=a.jpg.
     */
    @POST("Api/RobotApiV3/SearchUser")
    @FormUrlEncoded fun searchUser(
            @Query("fileName") fileName: String,
            @Field("live_model") liveModel: Int,
            @Field("image") image: String)
        : Observable<RobotResponse<List<SearchUserModel>>>

    /**
     * Retrofit turns non-String fields into text with toString, so score 0.85f is sent as "0.85"
     * and cost_time 1200L as "1200".
     */
    @POST("Api/RobotApiV3/CheckIn")
    @FormUrlEncoded fun checkIn(
            @Field("card_no") cardNo: String,
            @Field("score") score: Float,
            @Field("face_url") faceUrl: String,
            @Field("cost_time") costTime: Long)
        : Observable<RobotResponse<Any>>

    /**
     * type is an Int sent as decimal text; the reply payload here is a String rather than Any.
     */
    @POST("Api/RobotApiV3/CheckInQrCode")
    @FormUrlEncoded fun checkInQrCode(
            @Field("qr_code_str") qrCodeStr: String,
            @Field("type") type: Int
    ) : Observable<RobotResponse<String>>


    @POST("Api/RobotApiV3/CheckInNfc")
    @FormUrlEncoded fun checkInNfc(@Field("nfc_card_no") nfcCardNo: String)
           : Observable<RobotResponse<Any>>

    @POST("Api/RobotApiV3/PasswordVerify")
    @FormUrlEncoded fun passwordVerify(@Field("password") password: String)
           : Observable<RobotResponse<Any>>


    @POST("sdk/OpenWeb/get_display_config")
    fun getDisplayConfig(): Observable<RobotResponse<DisplayModel>>

    /**
     * money and deposit are Floats formatted by toString, so 19.9f arrives as "19.9".
     */
    @POST("Api/WxPayApi/GetPaymentCode")
    @FormUrlEncoded fun getPaymentCode(
            @Field("money") money: Float,
            @Field("deposit") deposit: Float
    ) : Observable<RobotResponse<OrderModel>>

    @POST("Api/WxPayApi/SearchOrder")
    @FormUrlEncoded fun searchOrder(@Field("order_no") orderNo: String)
            : Observable<RobotResponse<OrderResultModel>>

    @POST("Api/WxPayApi/OrderCallBack")
    @FormUrlEncoded fun orderCallBack(
            @Field("order_no") orderNo: String,
            @Field("bracelet_card_no") braceletCardNo: String,
            @Field("bracelet_status") braceletStatus: Int
    ) : Observable<RobotResponse<Any>>

    @POST("Api/RobotApiV3/SurplusCount")
    fun surplusCount(): Observable<RobotResponse<Int>>

    @POST("Api/RobotApiV3/VerifyDate")
    fun verifyDate(): Observable<RobotResponse<ActiveModel>>

    @POST("Api/RobotApiV3/Activation")
    fun activation(): Observable<RobotResponse<Any>>

    /**
     * Unlike checkIn, cost_time and status are Strings here, so the caller sets their text format
     * before the call.
     */
    @FormUrlEncoded
    @POST("Api/RobotApiV3/BorrowCallBack")
    fun borrowCallBack(
            @Field("card_no") cardNo: String,
            @Field("status") status: String,
            @Field("score") score: Float,
            @Field("face_url") faceUrl: String,
            @Field("cost_time") costTime: String,
            @Field("borrow_card_no") borrow_card_no: String
    ): Observable<RobotResponse<Any>>

    /**
     * The cardNo parameter is sent under the key borrow_card_no, and status is an Int sent as
     * digits.
     */
    @FormUrlEncoded
    @POST("Api/RobotApiV3/SelfFaceCallBack")
    fun selfFaceCallBack(
            @Field("log_id") logId: String,
            @Field("borrow_card_no") cardNo: String,
            @Field("status") status: Int,
            @Field("face_url") faceUrl: String,
            @Field("cost_time") costTime: Long
    ): Observable<RobotResponse<Any>>

    /**
     * cardNo is sent as nfc_card_no; the borrow card travels separately as borrow_card_no.
     */
    @FormUrlEncoded
    @POST("Api/RobotApiV3/NfcCallBack")
    fun nfcCallBack(
            @Field("nfc_card_no") cardNo: String,
            @Field("borrow_card_no") borrow_card_no: String,
            @Field("type") type: String
    ): Observable<RobotResponse<Any>>

    /**
     * cardNo is sent as borrow_card_no; cabinet_nos is a single String, so any set of cabinets has
     * to be packed into that one value by the caller.
     */
    @FormUrlEncoded
    @POST("Api/RobotApiV3/BackCallBack")
    fun backCallBack(
            @Field("borrow_card_no") cardNo: String,
            @Field("cabinet_nos") cabinet_nos: String,
            @Field("type") type: String
    ): Observable<RobotResponse<Any>>


    @FormUrlEncoded
    @POST("Api/RobotApiV3/QrCodeCallBack")
    fun qrCodeCallBack(
            @Field("qr_code_str") qrCodeStr: String,
            @Field("borrow_card_no") cardNo: String,
            @Field("status") status: String): Observable<RobotResponse<Any>>

    /**
     * The whole payload is one String under the key data, so the caller serializes it before the
     * call.
     */
    @FormUrlEncoded
    @POST("Api/RobotApiV3/RunningLog")
    fun runningLog(@Field("data") data: String): Observable<RobotResponse<Any>>

    @FormUrlEncoded
    @POST("Api/RobotApiOffLine/data_upload")
    fun offLineDataUpload(@Field("json_str") jsonStr: String): Observable<RobotResponse<Any>>

    /**
     * The type parameter is sent as machine_type; score and api_version travel as Strings.
     */
    @FormUrlEncoded
    @POST("Api/AkV2Api/StartUpDeviceLog")
    fun startUpDeviceLog(
            @Field("soft_version") softVersion: String,
            @Field("machine_type") type: Int,
            @Field("score") score: String,
            @Field("brand_code")brand_code:String,
            @Field("api_version") api_version: String
    ): Observable<RobotResponse<Any>>


    /**
     * 会员请求接口
     */

    @FormUrlEncoded
    @POST("Api/RobotApiV3/GetMemberByCardNo")
    fun getMemberByCardNo(
            @Field("card_no") cardNo: String,
            @Field("score") score: Float,
            @Field("face_url") faceUrl: String,
            @Field("cost_time") costTime: Long
    ): Observable<RobotResponse<MemberModel>>


    /**
     * The reply holds a list of MemberModel, so one mobile number can yield more than one member
     * record.
     */
    @FormUrlEncoded
    @POST("Api/RobotApiV3/GetMemberByMobile")
    fun getMemberByMobile(@Field("mobile") mobile: String): Observable<RobotResponse<List<MemberModel>>>

    @FormUrlEncoded
    @POST("api/SmartFrontDestBase/get_code")
    fun getCodeUserInfoMode(@Field("mobile") mobile: String): Observable<RobotResponse<CodeUserInfoModel>>

    /**
     * image is a String form field, so any binary image has to be turned into text before the
     * call.
     */
    @FormUrlEncoded
    @POST("api/SmartFrontDestBase/bind_face")
    fun bindFace(
            @Field("mobile") mobile: String,
            @Field("card_no") cardNo: String,
            @Field("interface_id") interfaceId: String,
            @Field("image") image: String
    ) : Observable<RobotResponse<Any>>

    @FormUrlEncoded
    @POST("Api/RobotApiV3/JpushCallBack")
    fun jpushCallBack(
            @Field("msg_no") msg_no: String,
            @Field("msg_rec") msg_rec: String,
            @Field("auto") auto: Int): Observable<RobotResponse<Any>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment of the base URL, unlike the relative paths above; getVersionList below resolves the
     * same way.
     */
    @POST("/sdk/OpenSdk/get_version")
    fun getVersion(): Observable<RobotResponse<VersionModel>>

    @POST("/sdk/OpenSdk/get_version_list")
    fun getVersionList(): Observable<RobotResponse<List<VersionModel>>>

    @POST("Api/BaiDuFace/get_baidu_account")
    fun getBaiduAccount(): Observable<RobotResponse<List<String>>>

    /**
     * 获取自定义接口
     * */
    @FormUrlEncoded
    @POST
    fun customFaceVerify(
             @Url url: String,
            @Field("contents") contents: String,
            @Field("type") type: Int)
        : Observable<CustomResponse>

    /**
     * url replaces the base URL for this call, and the reply is read as CustomResponse with no
     * RobotResponse wrapper.
     */
    @FormUrlEncoded
    @POST
    fun borrowBraceletCallBack(
            @Url url: String,
            @Field("card_no") cardNo: String,
            @Field("attach") attach: String,
            @Field("log_id") logId: String
    ): Observable<CustomResponse>

    /**
     * Sends the same three fields as borrowBraceletCallBack; only the caller-supplied url differs.
     */
    @FormUrlEncoded
    @POST
    fun backBraceletCallBack(
            @Url url: String,
            @Field("card_no") cardNo: String,
            @Field("attach") attach: String,
            @Field("log_id") logId: String
    ): Observable<CustomResponse>

    /**
     * type is a String here, whereas customFaceVerify sends type as an Int.
     */
    @FormUrlEncoded
    @POST
    fun borrowBracelet(
            @Url url: String,
            @Field("contents") contents: String,
            @Field("type") type: String,
            @Field("attach") attach: String,
            @Field("log_id") logId: String
    ): Observable<CustomResponse>



    @Streaming
    @GET
    fun download(@Url fileUrl: String): Observable<Response<ResponseBody>>

}
