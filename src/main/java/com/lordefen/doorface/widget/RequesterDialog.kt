package com.lordefen.doorface.widget

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

/**
 * Shows a web page; its file chooser is handed to the listener, the close button ends it.
 */
class RequesterDialog(context: Context) : Dialog(context) {
    interface ChooseFileLisenter {
        fun close()
        fun chose(valueCallback: ValueCallback<Array<Uri>>)
    }

    private var lisenter: ChooseFileLisenter? = null
    private val webView = WebView(context)

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, filePathCallback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                lisenter?.chose(filePathCallback) ?: return false
                return true
            }
        }
        val close = Button(context).apply {
            text = "关闭"
            setOnClickListener {
                dismiss()
                lisenter?.close()
            }
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(close)
            addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    fun setLisenter(lisenter: ChooseFileLisenter) {
        this.lisenter = lisenter
    }

    fun LoadRequestUri(url: String) {
        webView.loadUrl(url)
    }
}
