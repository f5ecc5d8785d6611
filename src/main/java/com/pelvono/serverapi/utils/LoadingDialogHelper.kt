/*
 * Keeps at most one loading dialog in a shared field. showLoading dismisses any current dialog
 * before creating a new one, and setText changes the text of the current dialog or does nothing if
 * there is none.
 */
package com.pelvono.serverapi.utils

import android.content.Context

import com.lordefen.smartrobot.view.dialog.LoadingDialog

object LoadingDialogHelper {

    private var dialog: LoadingDialog? = null

    fun showLoading(context: Context?, text: String = "") {
        if (context == null) return

        hideLoading()

        dialog = LoadingDialog.Builder(context, text)
            .create()

        try {
            dialog?.show()
        } catch (e: Exception) {
        }
    }

    fun setText(txt: String) {
        dialog?.tvText?.text = txt
    }

    fun hideLoading() {

        try {
            dialog?.dismiss()
            // The field is cleared only when dismiss does not throw; otherwise the old dialog
            // stays referenced.
            dialog = null
        } catch (e: Exception) {
        }
    }

}
