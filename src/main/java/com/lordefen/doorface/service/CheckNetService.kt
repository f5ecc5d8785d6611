/*
 * Background service that keeps pinging three hosts, broadcasts the largest delay, logs slow
 * rounds, and reopens MainActivity when no matching task is on top. onCreate submits one loop to a
 * single-thread executor. The loop runs until the shared isStop flag is set or onDestroy shuts the
 * executor down. Each round runs three four-packet pings in turn and then sleeps three seconds, so
 * how often it repeats depends on ping time. The broadcast carries the type and delay extras that
 * DelayBroadcastReceiver reads.
 */
package com.lordefen.doorface.service

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.pelvono.serverapi.network.BaiduFaceApi
import com.pelvono.serverapi.network.RobotApi
import com.lordefen.doorface.view.MainActivity
import com.lordefen.ocmlogger.OCMLogger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.Executors

class CheckNetService : Service() {
    companion object {
        const val checkBroadCastTAG = "com.lordefen.smartrobot.service.CheckNet"
        const val stopParam = "stopParam"
        const val delayParam = "delayParam"
        const val typeParam = "typeParam"

        /**
         * This lives in the companion, so every instance shares it, and each loop reads it before
         * each round.
         */
        var isStop = false

        const val stop = "stop"
        const val checkParam = "checkParam"

        val TAG = CheckNetService::class.java.simpleName
    }

    enum class PingType {
        BAIDU, OCM, AWS, MAX
    }


    override fun onBind(intent: Intent?): IBinder? {
        TODO("未实现")
    }

    override fun onCreate() {
        super.onCreate()
        checkNet()
    }

    /**
     * The flag is set only when stopService is called on this object.
     */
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
     * A single Intent is reused every round, and each putExtra overwrites the previous values
     * under the same keys.
     */
    private val checkBroadCast = Intent(checkBroadCastTAG)

    /**
     * The loop submitted in checkNet occupies this one named thread for the service's lifetime.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "CheckNetServiceDispatcher") }

    private fun checkNet() {
        val oicmIp = RobotApi.apiHost.replace("http://", "")
                .replace("https://", "").replace("/", "")

        val baiduIP = BaiduFaceApi.host.replace("http://", "")
                .replace("https://", "").replace("/", "")

        val awsIp = "https://s3.cn-north-1.amazonaws.com.cn/".replace("http://", "")
                .replace("https://", "").replace("/", "")

        executor.submit {
            // The condition is checked only between rounds. shutdown() does not interrupt the
            // running round or its sleep.
            while (!isStop && !executor.isShutdown) {
                val baiduPing = ping(baiduIP)
                val ocmPing = ping(oicmIp)
                val awsPing = ping(awsIp)

                // Failed pings count as -1. For example, 120, -1 and 900 give 900, and three
                // failures give -1.
                val max = Math.max(Math.max(baiduPing, ocmPing), awsPing)
                // 800 is also the upper bound of the receiver's middle range, so every logged
                // round is shown as poor.
                if (max > 800) {
                    OCMLogger.write("网络延迟较大： 示例云($ocmPing ms)  百度($baiduPing ms)  亚马逊($awsPing ms)")
                }
                checkBroadCast.putExtra(typeParam, CheckNetService.PingType.MAX.name)
                checkBroadCast.putExtra(delayParam, max)
                sendBroadcast(checkBroadCast)
                Thread.sleep(3000)

                // This runs after the sleep. FLAG_ACTIVITY_NEW_TASK is needed because a service,
                // not an activity, starts MainActivity.
                if(!isUIProcessExist()){
                    val it =Intent(this,MainActivity::class.java)
                    it.flags=Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(it)
                }
            }
        }
    }

    private fun ping(ipStr: String): Int {
        try {
            // The setting names another ping program where the device path does not exist.
            val process = Runtime.getRuntime().exec("${System.getProperty("doorface.ping", "/system/bin/ping")} -c 4 $ipStr")
            // Reading the output to its end waits for ping to finish before the process is
            // destroyed.
            process?.let {
                var time = ""
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                bufferedReader.forEachLine {
                    if (it.contains("avg")) {
                        // For "rtt min/avg/max/mdev = 10.123/20.456/…", the search from index 20
                        // finds the slash at 29 and the dot at 32, so time is "20", the
                        // whole-millisecond part of avg.
                        val i = it.indexOf("/", 20)
                        val j = it.indexOf(".", i)
                        time = it.substring(i + 1, j)
                    }
                }
                process.destroy()
                // With no avg line, for example when the host is unreachable, the result is -1. A
                // value that does not parse as an integer becomes 1000.
                return if (time.isNotEmpty()) {
                    time.toIntOrNull() ?: 1000
                } else {
                    -1
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached only when starting or reading the process throws IOException.
        return -1
    }

    /**
     * Checks up to 100 running tasks. Any top package containing "com.lordefen" or the package
     * installer counts, so the relaunch does not cover an install.
     */
    fun isUIProcessExist(): Boolean {
        //判断前台任务是否属于本应用或安装器
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list = am.getRunningTasks(100)
        var result = false
        for (info in list) {
           // A task with no top activity gives an empty name, which matches neither package.
           val packageName= info.topActivity?.packageName?:""
            if(packageName.contains("com.lordefen")){
                result = true
                break
            }
            if ((info.topActivity?.packageName?:"").contains("com.android.packageinstaller")) {
                result = true
                break
            }
        }
        return result
    }
}
