/*
 * Callback pair for printResult: a success payload or a failure message.
 */
package com.lordefen.doorface.network

/**
 * 请求回调
 */
interface RequestCallback {
    fun onSuccess(result: Any?)
    fun onFail(msg: String)
}
