/*
 * Runs Easy Gym requests on the IO scheduler and delivers the outcome as a Result on the main
 * thread. Before each call it signs the request and writes sign, time and type values into the
 * shared ApiConfig request parameter map, then sets the global log flags. Timeouts map to
 * localized ApiException messages. A TokenException triggers one login with the same type, a
 * token-change callback and a full re-run of request; the isGetToken flag makes a second token
 * failure end in an error instead of another login.
 */
package com.pelvono.serverapi.network.util

import android.content.Context
import com.pelvono.serverapi.R
import com.pelvono.serverapi.convert.ApiException
import com.pelvono.serverapi.convert.ResponseSubscriber
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.data.easy_gym.EGResponseModel
import com.pelvono.serverapi.exception.TokenException
import com.pelvono.serverapi.network.EasyGymApi
import com.pelvono.serverapi.utils.DigestUtils
import com.lordefen.ocmlogger.OCMLogger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.concurrent.TimeoutException
import org.apache.http.conn.ConnectTimeoutException

/**
 * Easy Gype 请求
 */
object EGRequestUtils {
    /**
     * Enters both the signature and the "type" parameter, and is the type passed to
     * EasyGymApi.login on token failure.
     */
    var type: Int = 0

    /**
     * True only between a re-login and the result of the retried request.
     */
    internal var isGetToken = false

    fun init(context: Context) {
        ApiConfig.init(context)
    }

    internal var tokenChangeCallback: TokenChangeCallback? = null
    fun setTokenChangeCallback(tokenChangeCallback: TokenChangeCallback) {
        this.tokenChangeCallback = tokenChangeCallback
    }

    fun <T> request(
            observable: Observable<EGResponseModel<T>>,
            completed: (Result<T>) -> Unit,
            context: Context? = null,
            showError: Boolean = false,
            isWriteRequestLog: Boolean = true,
            isWriteResponseLog: Boolean = true
    ) {
        // On failure, checkEnable has already passed the error to completed synchronously, and the
        // observable is never subscribed.
        if (!checkEnable(completed)) {
            return
        }
        // 生成时间戳
        val timeString = (Calendar.getInstance().timeInMillis / 1000).toString()
        // Inputs are joined as strings, so with type 0 the digest input is macAddr + "0" +
        // timeString.
        val signString = DigestUtils.md5(ApiConfig.macAddr + type + timeString)
        ApiConfig.requestParams["sign"] = signString
        ApiConfig.requestParams["t"] = timeString
        ApiConfig.requestParams["time"] = timeString
        ApiConfig.requestParams["type"] = type.toString()

        // These flags are global and are set back to true only once this request reaches onNext or
        // onError.
        ApiConfig.writeRequest = isWriteRequestLog
        ApiConfig.writeResponse = isWriteResponseLog
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResponseSubscriber<EGResponseModel<T>>(context, showError) {
                    override fun onNext(t: EGResponseModel<T>) {
                        // A success ends any re-login, so a later token failure gets one again.
                        isGetToken = false
                        completed(Result.success(t.data))
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        val erroeInfo = e.localizedMessage ?: e.toString()
                        OCMLogger.write("Rquest Error: $erroeInfo")
                        ApiConfig.writeRequest = true
                        ApiConfig.writeResponse = true
                        // Timeout branches put the localized text in an ApiException, or an empty
                        // message if the context is gone.
                        when (e) {
                            is TimeoutException -> {//处理请求超时的异常信息
                                completed(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.net_bad) ?: "")))
                            }
                            is ConnectTimeoutException -> {//处理链接超时的异常信息
                                completed(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.connect_timeout) ?: "")))
                            }
                            is SocketTimeoutException -> {//处理读写超时的异常信息
                                completed(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.request_timeout) ?: "")))
                            }
                            is TokenException -> {
                                // 已重新登录过仍然失败则直接返回错误，否则重新登录后重试请求
                                if (isGetToken) {
                                    isGetToken = false
                                    completed(Result.failure(e))
                                } else {
                                    EasyGymApi.login(type) {
                                        // A failed login is reported to completed and no retry
                                        // happens.
                                        it.exceptionOrNull()?.let {
                                            completed(Result.failure(it))
                                        }
                                        if(it.isSuccess) {
                                            val loginInfo = it.getOrThrow()
                                            isGetToken = true
                                            tokenChangeCallback?.onTokenChange(loginInfo)
                                            // Re-entering request produces a fresh timestamp and
                                            // sign and subscribes to the same observable again.
                                            request(
                                                observable,
                                                completed,
                                                context,
                                                showError,
                                                isWriteRequestLog,
                                                isWriteResponseLog,
                                            )
                                        }
                                    }
                                }
                            }
                            else -> completed(Result.failure(e))
                        }
                    }
                })
    }

    /**
     * Checked in order: missing init is reported before network availability.
     */
    private fun <T> checkEnable(completed: (Result<T>) -> Unit): Boolean {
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
