package com.pelvono.serverapi.convert

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelvono.base.extension.showToast
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.utils.LoadingDialogHelper
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Loading is shown on subscribe and hidden on the first terminal event, and only when a context
 * was given.
 */
abstract class ResponseSubscriber<T : Any>(private var context: Context? = null,
                                     private val isErrorToast: Boolean = true
             ): Observer<T> {

    override fun onComplete() {
        if (context != null) {
            LoadingDialogHelper.hideLoading()
        }
        // Clearing the context drops the reference and stops a second terminal event from hiding
        // the loading again.
        context = null
    }

    override fun onSubscribe(d: Disposable) {
        LoadingDialogHelper.showLoading(context)
    }

    override fun onError(e: Throwable) {
        if (isErrorToast) {
            // The toast uses the app-wide context from ApiConfig, so it shows even without a
            // subscriber context, but not before init or after that context is collected.
            // Posted to the main thread: a subscriber observing on an io thread cannot toast.
            ApiConfig.weakContext?.get()?.also {
                Handler(Looper.getMainLooper()).post { showToast(it,e.message?: "") }
            }
        }
        if (context != null) {
            LoadingDialogHelper.hideLoading()
        }
        context = null
    }

}
