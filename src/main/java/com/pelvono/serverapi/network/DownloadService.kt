/*
 * Declares streaming Retrofit downloads from absolute URLs that override the base URL; bodies are
 * not buffered, so callers must read and close them.
 */
package com.pelvono.serverapi.network

import io.reactivex.rxjava3.core.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * 文件下载服务类
 */
interface DownloadService {

    @Streaming
    @GET
    fun executeDownload(@Url url: String): Observable<ResponseBody>

    /**
     * A Range value such as bytes=1024- resumes the download from byte 1024.
     */
    @Streaming
    @GET
    fun executeDownload(@Header("Range") range: String, @Url url: String): Observable<ResponseBody>


}
