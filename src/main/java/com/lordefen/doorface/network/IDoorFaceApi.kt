/*
 * Declares the Retrofit endpoints that DoorFaceApi calls, each returning an RxJava Observable.
 * Most are form-encoded POSTs resolved against the base URL built in DoorFaceApi. openDoor and
 * openDoorImage take a full URL instead and return CustomResponse for the ResponseConvertFactory2
 * client.
 */
package com.lordefen.doorface.network

import com.pelvono.serverapi.data.CustomResponse
import com.pelvono.serverapi.data.RobotResponse
import com.pelvono.serverapi.data.SearchUserModel
import com.lordefen.doorface.model.AppConfig
import com.lordefen.doorface.model.ShopInfo

import io.reactivex.rxjava3.core.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Doorface相关接口
 */
interface IDoorFaceApi {

    /**
     * InnerDoorSwipe, CheckIn and CheckOut take the same five form fields; DoorFaceApi.printResult
     * picks one of them using Constant.isInner and Constant.isIn.
     */
    @FormUrlEncoded
    @POST("Api/SmartFaceDoor/InnerDoorSwipe")
    fun innerDoorSwipe(
        @Field("card_no") cardNo: String,
        @Field("score") score: Float,
        @Field("cost_time") costTime: Long,
        @Field("face_url") faceUrl: String,
        @Field("flag") flag: Boolean
    ): Observable<RobotResponse<Any>>

    @FormUrlEncoded
    @POST("Api/SmartFaceDoor/CheckIn")
    fun checkIn(
        @Field("card_no") cardNo: String,
        @Field("score") score: Float,
        @Field("cost_time") costTime: Long,
        @Field("face_url") faceUrl: String,
        @Field("flag") flag: Boolean
    ): Observable<RobotResponse<Any>>

    @FormUrlEncoded
    @POST("Api/SmartFaceDoor/CheckOut")
    fun checkOut(
        @Field("card_no") cardNo: String,
        @Field("score") score: Float,
        @Field("cost_time") costTime: Long,
        @Field("face_url") faceUrl: String,
        @Field("flag") flag: Boolean
    ): Observable<RobotResponse<Any>>

    @FormUrlEncoded
    @POST("Api/RobotApiV3/GetAppConfig")
    fun getAppConfig(
        @Field("type") type: String
    ): Observable<RobotResponse<AppConfig>>

    @POST("Api/SmartFaceDoor/Register")
    fun register(): Observable<RobotResponse<ShopInfo>>

    /**
     * fileName goes in the query string, while the base64 image and live_model go in the form
     * body.
     */
    @FormUrlEncoded
    @POST("Api/SmartFaceDoor/SearchUser")
    fun searchUser(@Query("fileName") fileName: String, @Field("live_model") live_model: Int, @Field("image") image: String): Observable<RobotResponse<SearchUserModel>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root instead of relative to
     * the base URL's path.
     */
    @FormUrlEncoded
    @POST("/api/MeituanApi/verification")
    fun verification(@Field("qr_code") qr_code: String): Observable<RobotResponse<Any>>


    @FormUrlEncoded
    @POST
    fun openDoor(@Url url: String, @Field("attach") attach: String, @Field("user_id") userId: String): Observable<CustomResponse>


    @FormUrlEncoded
    @POST
    fun openDoorImage(
        @Url url: String,
        @Field("attach") attach: String,
        @Field("image") image64: String
    ): Observable<CustomResponse>

}
