/*
 * Declares the three EasyGym calls that EasyGymApi builds with Retrofit: login, face config and
 * push acknowledgement. Each posts under xlsport/V1/api/Index and returns an Observable of
 * EGResponseModel.
 */
package com.pelvono.serverapi.network

import com.pelvono.serverapi.data.easy_gym.EGResponseModel
import com.pelvono.serverapi.data.easy_gym.LoginResultModel

import io.reactivex.rxjava3.core.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The jpushCallBack path starts with a slash, so Retrofit resolves it from the host root; with
 * EasyGymApi's root base URL this matches the other paths.
 */
interface IEasyGymApi {
    /**
     * 通用登录
     * @param type   登陆平台类型
     */
    @FormUrlEncoded
    @POST("xlsport/V1/api/Index/Login")
    fun login(@Field("type")type: Int): Observable<EGResponseModel<LoginResultModel>>

    /**
     * 百度人脸配置
     */
    @POST("xlsport/V1/api/Index/BdConfig")
    fun bdConfig(): Observable<EGResponseModel<String>>



    /**
     * 极光消息推送回调
     *
     */
    @FormUrlEncoded
    @POST("/xlsport/V1/api/Index/JpushCallBack")
    fun jpushCallBack(@Field("receive_content")receive_content:String,
        @Field("msg_no")msg_no:String,
        @Field("trigger_type")trigger_type:String,
        @Field("soft_version")soft_version:String,
        @Field("hard_version")hard_version:String
    ): Observable<EGResponseModel<Any>>

}
