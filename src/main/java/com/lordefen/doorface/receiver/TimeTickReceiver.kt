/*
 * Handles the once-a-minute time tick. It restarts the network checker if it is not running,
 * reboots the device at midnight, and refreshes the clock and date when the context is
 * MainActivity.
 */
package com.lordefen.doorface.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.pelvono.base.utils.CMDHelper
import com.pelvono.serverapi.utils.DateTimeHelper
import com.lordefen.doorface.R
import com.lordefen.doorface.service.CheckNetService
import com.lordefen.doorface.view.MainActivity
import com.lannorio.arc_face.utils.ProgressUtil
import java.util.Calendar

class TimeTickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != Intent.ACTION_TIME_TICK) {
            return
        }

        // The check loop starts in the service's onCreate, so a start is needed only when no
        // instance is running.
        if (!ProgressUtil.isServiceRunning(context, CheckNetService::class.java.name)) {
            context?.let {
                it.startService(Intent(it, CheckNetService::class.java))
            }
        }

        //每天零点重启
        val calendar = Calendar.getInstance()
        // Ticks arrive once a minute, so this matches only the tick delivered during minute 00:00.
        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 &&
            calendar.get(Calendar.MINUTE) == 0) {
            CMDHelper.reboot()
        }

        (context as? MainActivity)?.let {
            // Unlike the delay label, these lookups are not safe calls.
            it.findViewById<TextView>(R.id.tvClock).text = DateTimeHelper.getTime()
            it.findViewById<TextView>(R.id.tvDate).text = DateTimeHelper.getDateStr()
        }
    }
}
