/*
 * Converts dp to pixels by the system screen density, truncating any fraction.
 */
package com.pelvono.base.extension

import android.content.res.Resources

fun Int.toPx() : Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (this * scale).toInt()
}
