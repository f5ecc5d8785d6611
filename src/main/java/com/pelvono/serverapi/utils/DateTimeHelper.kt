/*
 * Parses date strings and formats the current date and time as text with SimpleDateFormat, using
 * ApiConfig.locale for the current-date strings.
 */
package com.pelvono.serverapi.utils

import com.pelvono.serverapi.data.ApiConfig

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateTimeHelper {


    fun stringToDate(aDate: String?, aFormat: String): Date? {
        if (null == aDate) {
            return null
        }

        // With a ParsePosition, parse returns null instead of throwing when the text does not
        // match, and ignores any text after the matched part.
        val pos = ParsePosition(0)
        val formatter = SimpleDateFormat(aFormat)
        return formatter.parse(aDate, pos)
    }

    fun getTime(): String {
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        // Pads each field to two digits, so 9:05 becomes "09:05".
        return (if (hour < 10) "0$hour" else "$hour") + ":" + (if (minute < 10) "0$minute" else "$minute")
    }

    fun getDateStr(): String {
        val date = Date()
        // "E" appends the weekday name in ApiConfig.locale after the slash and two spaces.
        val sdf = SimpleDateFormat("yyyy/MM/dd/  E", ApiConfig.locale)
        return sdf.format(date)
    }

    fun getDateTimeStr(): String {
        val date = Date()
        val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", ApiConfig.locale)
        return sdf.format(date)
    }

    fun getDateLogStr(): String {
        val date = Date()
        val sdf = SimpleDateFormat("yyyyMMdd", ApiConfig.locale)
        return sdf.format(date)
    }
}
