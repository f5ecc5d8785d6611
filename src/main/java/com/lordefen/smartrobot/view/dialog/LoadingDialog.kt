/*
 * A modal loading dialog that can only be built through Builder. The Builder inflates the loading
 * layout, fills in optional text and makes that inflated view the dialog's content, and tvText
 * points at the text view of that layout. show makes the window non-focusable before showing it,
 * then sets immersive full-screen flags on its decor view.
 */
package com.lordefen.smartrobot.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.pelvono.serverapi.R

class LoadingDialog private constructor(context: Context, themeStyle: Int) :
    Dialog(context, themeStyle) {

    lateinit var tvText: TextView

    private fun setupView() {
        setContentView(R.layout.loading_layout)
    }

    /**
     * FLAG_NOT_FOCUSABLE is set before super.show so the window is added without taking input
     * focus, and the immersive flags are applied only after it is shown.
     */
    override fun show() {
        this.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        super.show()
        // 隐藏状态栏和导航栏（沉浸式）
        this.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * The content set here is always replaced by create's later setContentView.
     */
    init {
        setupView()
    }

    class Builder(private val context: Context, private val text: String) {

        fun create(): LoadingDialog {
            val dialog = LoadingDialog(context, R.style.LoadingDialog)

            dialog.setCanceledOnTouchOutside(false)

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.loading_layout, null)
            dialog.tvText = layout.findViewById(R.id.tvText)
            // An empty string leaves tvText with whatever visibility the layout declares.
            if (text.isNotEmpty()) {
                layout.findViewById<TextView>(R.id.tvText).text = text
                layout.findViewById<TextView>(R.id.tvText).visibility = View.VISIBLE
            }
            dialog.addContentView(
                layout, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            // This replaces the content added just above, leaving the inflated layout as the
            // dialog's only content.
            dialog.setContentView(layout)

            return dialog
        }
    }
}
