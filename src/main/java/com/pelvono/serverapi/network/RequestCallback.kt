/*
 * Callback pair reporting a request's result or its failure message.
 */
package com.pelvono.serverapi.network

interface RequestCallback {

    fun onSuccess(result: Any)

    fun onFail(msg: String)
}
