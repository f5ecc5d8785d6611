package com.pelvono.base.extension

import android.content.Context

fun showToast(context: Context, msg: String) {
    context.showToast(msg)
}
