package com.lannorio.arc_face.utils

import android.app.ActivityManager
import android.content.Context

object ProgressUtil {
    fun isServiceRunning(context: Context?, className: String): Boolean {
        val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == className }
    }
}
