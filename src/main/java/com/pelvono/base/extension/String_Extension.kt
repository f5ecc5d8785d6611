/*
 * String helpers that parse a yyyy-MM-dd date into a Calendar, check a mobile-number pattern, and
 * render an exception's stack trace as text.
 */
package com.pelvono.base.extension

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern

/**
 * Any parse error gives null, and parse stops at the end of the date, so text after a valid date
 * is ignored.
 */
fun String.toCalendar(): Calendar? {
    try {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = simpleDateFormat.parse(this)
        if (null != date) {
            val calendar = Calendar.getInstance()
            if (null != calendar) {
                calendar.time = date
                return calendar
            }
        }
    } catch (e: Exception) {
        return null
    }

    return null
}

fun String.isMobile(): Boolean {
    // Matches exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
    val pattern =
        Pattern.compile("^(1[3-9])\\d{9}$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

val Exception.stackTraceString: String
    get() {
        val stringWriter = StringWriter()
        this.printStackTrace(PrintWriter(stringWriter))
        return stringWriter.toString()
    }
