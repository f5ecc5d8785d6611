/*
 * Sends each message to Logcat while debugging is on, and to the FloatLoger log unless the caller
 * opts out.
 */
package com.lordefen.ocmlogger

import android.util.Log
import floatwindow.xishuang.float_lib.FloatLoger

object OCMLogger {

    /**
     * Switching this off silences only Logcat, not the FloatLoger writes.
     */
    var isDebug : Boolean = true

    fun write(msg : String, isWrite : Boolean = true){
        // debug模式 打印到日志分析控制台
        if (isDebug){
            Log.d("OCM-Logger",msg)
        }
        // 写入到FloatLoger日志
        if (isWrite){
            FloatLoger.getInstance().writeLog(msg)
        }
    }
}
