/*
 * A started service that, on its first start command, schedules a repeating timer every minute.
 * Each tick re-sends start intents to the download service and the slave register service. Every
 * sixth tick it reports uploadFailed. When the connection-lost file exists, it broadcasts
 * MQTT_LOST_RECONNECT from the main thread. The isRun flag keeps repeated start commands from
 * creating more timers, and onDestroy cancels the timer.
 */
package com.lannorio.arc_face.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder

import floatwindow.xishuang.float_lib.FloatLoger

import com.lordefen.ocmlogger.AWSHelper
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.manager.ArcFaceManager

import java.util.Timer
import java.util.TimerTask

class CheckTaskIntentService : Service() {

    /**
     * Set once and never cleared on this instance, so only the first onStartCommand schedules the
     * timer.
     */
    private var isRun: Boolean = false
    private var timer: Timer? = null

    override fun onBind(intent: Intent?): IBinder? {
        TODO("未实现")
    }

    override fun onCreate() {
        super.onCreate()

        FloatLoger.ShowFloat = false
        FloatLoger.getInstance().startServer(this)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, CheckTaskIntentService::class.java))
        }

        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, CheckTaskIntentService::class.java))
        }
    }


    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Created during construction on the main thread, so posted work runs on the main looper
     * rather than on the timer thread.
     */
    val handler = Handler()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isRun) {
            return super.onStartCommand(intent, flags, startId)
        }
        isRun = true

        var count = 0

        // A non-daemon timer thread; its first run comes one minute after scheduling and it
        // repeats every minute.
        timer = Timer(false)
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Post-increment compares the old value: ticks with count 0 through 4 pass, and
                // the sixth tick sees 5 > 4, calls uploadFailed and resets to 0, so this runs
                // about once every six minutes.
                if (count++ > 4) {
                    AWSHelper.instance?.uploadFailed()
                    count = 0
                }
                // 检查所有的任务是否存在
                ArcDownloadFaceService.start(this@CheckTaskIntentService)

                ArcRegisterFaceSlaveService.start(this@CheckTaskIntentService)

                if (ArcFaceManager.connectionLost.exists()) {
                    if (ArcFaceManager.registerLogSwitchFile.exists()) {
                        OCMLogger.write("存在断线重连")
                    }
                    handler.post {
                        val intent = Intent("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                        intent.putExtra("typeParam", BroadType.MQTT_LOST_RECONNECT.typeValue)
                        sendBroadcast(intent)
                    }
                }
            }
        }, 1 * 60 * 1000, 1 * 60 * 1000)

        return super.onStartCommand(intent, flags, startId)
    }

}
