/*
 * Declares the coach server's Retrofit endpoints. They cover app config, the coach employee list,
 * lesson start, end and cancel, and reservation and fingerprint lookups, plus four calls whose
 * address the caller passes in. All are POSTs returning an RxJava3 Observable, and a request is
 * only sent once that Observable is subscribed. Fixed-path calls wrap their payload in
 * RobotResponse, while caller-addressed ones use OpenResponseModel or CustomResponse.
 * getPTEmployeeList alone sends no form fields.
 */
package com.pelvono.serverapi.network

import com.pelvono.base.bean.PTModel
import com.pelvono.serverapi.data.CoachAppConfig
import com.pelvono.serverapi.data.CustomResponse
import com.pelvono.serverapi.data.LessonModel
import com.pelvono.serverapi.data.OpenClassModel
import com.pelvono.serverapi.data.OpenPTModel
import com.pelvono.serverapi.data.OpenResponseModel
import com.pelvono.serverapi.data.RobotResponse

import io.reactivex.rxjava3.core.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Every parameter is a non-null String, so every declared field is sent on each call, with an
 * empty value when the caller passes an empty string.
 */
interface ICoachApi {
    /**
     * 获取应用配置
     */
    @FormUrlEncoded
    @POST("Api/RobotApiV3/GetAppConfig")
    fun getAppConfig(@Field("type") type:String):Observable<RobotResponse<CoachAppConfig>>

    /**
     * 获取教练员工列表
     */
    @POST("api/AkV2Api/GetPTEmployeeList")
    fun getPTEmployeeList():Observable<RobotResponse<List<PTModel>>>

    /**
     * @param employeeID	凭证内码
     * @param memberID		会员内码id
     * @param reservationID	预约id
     */
    @FormUrlEncoded
    @POST("api/AkV2Api/DoLessonStartWithOutCallBack")
    fun doLessonStartWithOutCallBack(
        @Field("EmployeeID")employeeID: String, //	凭证id
        @Field("MemberID")memberID: String,//	会员内码id
        @Field("ReservationID")reservationID: String,//	预约id
        @Field("pt_id")ptId: String,
        @Field("member_id")member_id: String,
        @Field("reservation_id")reservation_id: String,
        @Field("number")number: String,
        @Field("class_type")class_type: String,
        @Field("member_card_no")member_card_no: String,
        @Field("pt_card_no")pt_card_no: String,
        @Field("image_url")image_url: String,
        @Field("member_mobile")member_mobile: String,
        @Field("pt_mobile")pt_mobile: String,
        @Field("reservation_name")reservation_name: String,
        @Field("pt_name")pt_name: String,
        @Field("member_name")member_name: String,
        @Field("cost_time")cost_time: String,
        @Field("reservation_status")reservation_status: String,
        @Field("score_pt")score_pt: String,
        @Field("score_member")score_member: String,
        @Field("score_pt_member")score_pt_member: String,
        @Field("privatecard_id")privatecard_id: String,
        @Field("debug")debug: String
    ):Observable<RobotResponse<Any>>


    /**
     * Takes the same 23 fields in the same order as doLessonStartWithOutCallBack, posted to the
     * end path, so one set of values can feed both calls.
     */
    @FormUrlEncoded
    @POST("api/AkV2Api/DoLessonEndWithOutCallBack")
    fun doLessonEndWithOutCallBack(
        @Field("EmployeeID")employeeID: String, //	凭证id
        @Field("MemberID")memberID: String,//	会员内码id
        @Field("ReservationID")reservationID: String,//	预约id
        @Field("pt_id")ptId: String,
        @Field("member_id")member_id: String,
        @Field("reservation_id")reservation_id: String,
        @Field("number")number: String,
        @Field("class_type")class_type: String,
        @Field("member_card_no")member_card_no: String,
        @Field("pt_card_no")pt_card_no: String,
        @Field("image_url")image_url: String,
        @Field("member_mobile")member_mobile: String,
        @Field("pt_mobile")pt_mobile: String,
        @Field("reservation_name")reservation_name: String,
        @Field("pt_name")pt_name: String,
        @Field("member_name")member_name: String,
        @Field("cost_time")cost_time: String,
        @Field("reservation_status")reservation_status: String,
        @Field("score_pt")score_pt: String,
        @Field("score_member")score_member: String,
        @Field("score_pt_member")score_pt_member: String,
        @Field("privatecard_id")privatecard_id: String,
        @Field("debug")debug: String
    ):Observable<RobotResponse<Any>>



    /**
     * Sends 16 of those fields. It leaves out EmployeeID, MemberID, ReservationID, class_type,
     * cost_time, score_member and score_pt_member, and unlike start and end it returns a
     * LessonModel list.
     */
    @FormUrlEncoded
    @POST(
        "api/AkV2Api/CancleLessonEndWithOutCallBack"
    )
    fun cancleLessonEndWithOutCallBack(
        @Field("pt_id")ptId: String,
        @Field("member_id")member_id: String,
        @Field("reservation_id")reservation_id: String,
        @Field("number")number: String,
        @Field("member_card_no")member_card_no: String,
        @Field("pt_card_no")pt_card_no: String,
        @Field("image_url")image_url: String,
        @Field("member_mobile")member_mobile: String,
        @Field("pt_mobile")pt_mobile: String,
        @Field("reservation_name")reservation_name: String,
        @Field("pt_name")pt_name: String,
        @Field("member_name")member_name: String,
        @Field("reservation_status")reservation_status: String,
        @Field("score_pt")score_pt: String,
        @Field("privatecard_id")privatecard_id: String,
        @Field("debug")debug:String
    ):Observable<RobotResponse<List<LessonModel>>>

    /**
     * 获取课程列表
     */
    @FormUrlEncoded
    @POST("api/AkV2Api/GetReservationList")
    fun getReservationList(
        @Field("EmployeeID")employeeID: String,
        @Field("EmployeeCardNo")employeeCardNo: String,
    ):Observable<RobotResponse<List<LessonModel>>>

    /**
     * The first argument is sent as the MemberID field, whatever its parameter name; the payload
     * type is left as Any.
     */
    @FormUrlEncoded
    @POST("api/AkV2Api/GetFingerPTAndMember")
    fun getFingerPTAndMember(
        @Field("MemberID")employeeID: String,
        @Field("EmployeeCardNo")employeeCardNo: String,
    ):Observable<RobotResponse<Any>>

    @FormUrlEncoded
    @POST
    fun ptList(
        @Url
        url:String,
        @Field("attach")attach: String
    ):Observable<OpenResponseModel<List<OpenPTModel>>>

    /**
     * Same addressing as ptList, adding the type and pt_id fields, and returns OpenClassModel
     * items.
     */
    @FormUrlEncoded
    @POST
    fun classList(
        @Url
        url:String,
        @Field("attach")attach: String,
        @Field("type")type: String,
        @Field("pt_id")ptId: String
    ):Observable<OpenResponseModel<List<OpenClassModel>>>


    /**
     * Posts class_id, pt_id, member_id and num along with attach to the caller's URL; the payload
     * is left untyped.
     */
    @FormUrlEncoded
    @POST
    fun classBeginAndEnd(
        @Url
        url:String,
        @Field("attach")attach: String,
        @Field("class_id")classId: String,
        @Field("pt_id")ptId: String,
        @Field("member_id")memberId: String,
        @Field("num")num: String
    ):Observable<OpenResponseModel<Any>>

    /**
     * image travels as a form field, so its text is URL-encoded into the body. The response is
     * CustomResponse itself rather than a wrapped payload.
     */
    @FormUrlEncoded
    @POST
    fun faceVerification(
        @Url
        url:String,
        @Field("attach")attach: String,
        @Field("user_id")user_id: String,
        @Field("image")image: String
    ):Observable<CustomResponse>
}
