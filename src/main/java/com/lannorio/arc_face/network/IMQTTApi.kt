/*
 * Declares the Retrofit endpoints for posting a database URL and version, and for full paged or
 * incremental member sync; each sends form-encoded fields and returns an RxJava Observable of
 * RobotResponse. syncAll's path has no leading slash while the others do: Retrofit resolves slash
 * paths from the host root and the other relative to the base URL path, which gives the same
 * result while MQTTApi's base URLs end at the host.
 */
package com.lannorio.arc_face.network

import com.pelvono.serverapi.data.RobotResponse
import com.lannorio.arc_face.model.SyncIncrementModel
import com.lannorio.arc_face.model.SyncPagingModel
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface IMQTTApi {

    //上传数据库
    @FormUrlEncoded
    @POST("/api/RobotApiV3/AppDbUpload")
    fun appDbUpload(@Field("db_url")db_url:String, @Field("db_version")db_version:String): Observable<RobotResponse<Any>>

    /**
     *  全量分页同步
     */
    @FormUrlEncoded
    @POST("api/EmqxApi/syncAll")
    fun syncAll(@Field("page") page: Int,@Field("shop_id")shop_id: String):Observable<RobotResponse<SyncPagingModel>>

    /**
     *  增量同步
     */
    @FormUrlEncoded
    @POST("/api/EmqxApi/syncIncrement")
    fun syncIncrement(@Field("sync_no")sync_no: Int,@Field("shop_id")shop_id: String): Observable<RobotResponse<SyncIncrementModel>>
}
