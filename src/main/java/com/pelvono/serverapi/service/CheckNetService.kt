/*
 * Every three seconds, a background loop pings three hosts, logs a warning when the largest
 * average delay exceeds 800 ms, and broadcasts that largest delay. onCreate starts the loop on a
 * single-thread executor. The loop ends when the companion isStop flag is set by stopService or
 * when onDestroy shuts the executor down. ping runs an external ping process and reads the average
 * round-trip time from its summary line.
 */
package com.pelvono.serverapi.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.pelvono.serverapi.network.BaiduFaceApi
import com.pelvono.serverapi.network.RobotApi
import com.lordefen.ocmlogger.OCMLogger

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import kotlin.math.max

class CheckNetService() : Service() {

    companion object {
        val TAG = CheckNetService::class.java.simpleName

        const val checkBroadCastTAG = "com.lordefen.smartrobot.service.CheckNet"

        const val typeParam = "typeParam"
        const val delayParam = "delayParam"

        const val checkParam = "checkParam"

        const val stopParam = "stopParam"
        const val stop = "stop"

        /**
         * Lives in the companion, so it is shared by every instance of the service and checked by
         * the loop before each round.
         */
        var isStop = false

    }

    /**
     * 网络三种PING类型
     * MAX 三个中最大值
     */
    enum class PingType {
        BAIDU,
        OCM,
        AWS,
        MAX
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("未实现")
    }

    override fun onCreate() {
        super.onCreate()
        checkNet()
    }

    override fun stopService(name: Intent?): Boolean {
        isStop = true
        return super.stopService(name)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /** Shuts this instance's executor down, so its loop ends after the current round. */
    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }



    /**
     * One Intent is reused for every round; each putExtra overwrites the previous round's values.
     */
    private val checkBroadCast = Intent(checkBroadCastTAG)

    private var executor =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "CheckNetServiceDispatcher")
        }

    private fun checkNet() {
        val ocmUrl = RobotApi.apiHost.replace("http://", "").replace("https://", "").replace("/", "")
        val baiduUrl =
            BaiduFaceApi.host.replace("http://", "").replace("https://", "").replace("/", "")
        val awsUrl = "https://s3.cn-north-1.amazonaws.com.cn/".replace("http://", "").replace("https://", "").replace("/", "")

        executor.submit {
            while (!isStop && !executor.isShutdown){
                // The three pings run one after another, and each blocks until its process output
                // ends, so a round lasts their total plus the three-second sleep.
                val baiduDelay = ping(baiduUrl)
                val ocmDelay = ping(ocmUrl)
                val awsDelay = ping(awsUrl)

                // A failed ping returns -1, so it never raises the maximum: delays 40, -1 and 120
                // give 120; if all three fail, -1 is broadcast.
                val maxDelay = max(max(baiduDelay,ocmDelay), awsDelay)

                if (maxDelay > 800){
                    OCMLogger.write("网络延迟较大： 示例科技($ocmDelay ms)  百度($baiduDelay ms)  亚马逊($awsDelay ms)")
                }

                Log.i(TAG, "checkNet: 示例科技($ocmDelay ms)  百度($baiduDelay ms)  亚马逊($awsDelay ms)")
                checkBroadCast.putExtra(typeParam, PingType.MAX.name)
                checkBroadCast.putExtra(delayParam, maxDelay)
                sendBroadcast(checkBroadCast)


                //每三秒检测一次
                Thread.sleep(3000)
            }
        }
    }

    /**
     * Returns the whole-millisecond part of the average round-trip time, -1 when no average line
     * is found or exec throws IOException, and 1000 when the average text is not a number.
     */
    private fun ping(host: String): Int {
        try {
            val runtime = Runtime.getRuntime()
            // The setting names another ping program where the device path does not exist.
            val process = runtime.exec("${System.getProperty("doorface.ping", "/system/bin/ping")} -c 4 $host")
            if (process == null) {
                return -1
            } else {
                var avg = ""
                val inStream = process.inputStream
                val inReader = BufferedReader(InputStreamReader(inStream))
                var line: String?= null
                while (inReader.readLine().apply { line = this } != null) {
                    // Only lines containing "avg" are parsed; if several match, the last one wins.
                    if (line!!.contains("avg")) {
                        // For "rtt min/avg/max/mdev = 10.123/20.456/30.789/1.234 ms", the first
                        // "/" at or after index 20 is at 29 and the next "." is at 32, so avg
                        // becomes "20" and the fraction is dropped.
                        val beginIndex = line!!.indexOf("/", 20)
                        val endIndex = line!!.indexOf(".", beginIndex)
                        avg = line!!.substring(beginIndex + 1, endIndex)
                    }
                }
                process.destroy()
                if (avg.isNotEmpty()) {
                    return avg.toIntOrNull() ?: 1000 //解析失败 返回 1000ms
                } else {
                    return -1
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return -1
    }
}
