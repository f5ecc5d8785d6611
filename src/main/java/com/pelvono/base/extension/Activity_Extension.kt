/*
 * Context shortcuts that show a long toast and start an activity from its class.
 */
package com.pelvono.base.extension

import android.content.Context
import android.content.Intent
import android.widget.Toast

fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

fun Context.startNewActivity(cls: Class<*>) {
    startActivity(Intent(this, cls))
}
