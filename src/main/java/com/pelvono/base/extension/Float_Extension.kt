/*
 * Formats a number with at most two decimals, rounded half up, dropping trailing zeros, so 3.10
 * gives "3.1".
 */
package com.pelvono.base.extension

import java.math.RoundingMode
import java.text.DecimalFormat

fun Float.toMoney() : String {
    val decimalFormat = DecimalFormat("#.##")
    decimalFormat.roundingMode = RoundingMode.HALF_UP
    return decimalFormat.format(this)
}

fun Double.toMoney() : String {
    return this.toFloat().toMoney()
}
