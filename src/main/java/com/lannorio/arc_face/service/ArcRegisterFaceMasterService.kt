/*
 * Spreads downloaded face image files across a pool of register handlers. When the service is
 * created, it activates the face engine and registers a receiver for two broadcast actions. The
 * first onHandleIntent fills the pool with maxEngine handlers and then blocks its worker thread,
 * so the IntentService does not run out of work and stop itself. For each download-done broadcast
 * whose file lies in the download directory, the receiver creates a marker file in the registering
 * directory, broadcasts a registration start, and passes the file to the next handler in
 * round-robin order. onDestroy un-inits every handler and unregisters the receiver.
 */
package com.lannorio.arc_face.service

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.util.Log
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.engine.BaseFaceEngine
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.manager.ArcFaceRegisterHandler
import java.io.File

public open class ArcRegisterFaceMasterService : IntentService {

    constructor() : super("ArcRegisterFaceMasterService")

    constructor(name: String) : super(name)


    /**
     * The switch file is checked on every call, so creating or deleting it changes where logs go
     * while the service runs.
     */
    fun log(msg: String) {
        if (ArcFaceManager.registerLogSwitchFile.exists()) {
            OCMLogger.write(TAG + ": " + msg)
        } else {
            Log.d(TAG, msg)
        }
    }

    protected open val TAG: String = ArcRegisterFaceMasterService::class.java.simpleName

    /**
     * Round-robin counter that grows by one for each dispatched file and is never reset.
     */
    private var registerIndex = 0

    private val lockObject: Object = Object()
    /**
     * Filled on the worker thread in onHandleIntent and cleared in onDestroy; while it is empty
     * the receiver drops download-done events, so files finished before the first start intent are
     * not dispatched.
     */
    private val registerHandlerList: ArrayList<ArcFaceRegisterHandler> = arrayListOf()


    /**
     * Pool size; it is read only when the pool is empty, so changing it later does not resize an
     * existing pool.
     */
    protected open val maxEngine: Int = 5

    /**
     * Both registered actions land here; only typeParam equal to DOWNLOAD_FILE_DONE_ACTION (6) is
     * handled, and a missing extra defaults to 0 and is ignored.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                if (intent !== null) {
                    val extraValue = intent.getIntExtra("typeParam", 0)
                    if (extraValue == BroadType.DOWNLOAD_FILE_DONE_ACTION.typeValue) {
                        if (registerHandlerList.isNullOrEmpty()) {
                            return
                        }
                        intent.getStringExtra("typeValueParam")?.let {
                            val downloadedFile = File(it)
                            if (!isInDownloadDir(downloadedFile)) {
                                log("onReceive: 文件不在下载目录=" + it)
                                return
                            }
                            // A marker with the same file name means that name is already being
                            // registered, so a repeated event for it is skipped instead of being
                            // handed to a second handler.
                            val targetFile = File(ArcFaceManager.registeringDir, downloadedFile.name)
                            if (targetFile.exists()) {
                                log("onReceive: 文件正在注册=" + it)
                            } else {
                                val intent = Intent("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                                intent.putExtra("typeParam", BroadType.REGISTER_START_ACTION.typeValue)
                                sendBroadcast(intent)
                                targetFile.createNewFile() // 创建标志文件
                                // With 5 handlers, registerIndex values 0 to 6 give indexes 0, 1,
                                // 2, 3, 4, 0, 1.
                                val index = registerIndex++ % registerHandlerList.size
                                log("onReceive: 下载完成执行index=" + index)
                                registerHandlerList[index].start(File(it))
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }


    /**
     * Both paths are made canonical, so ".." segments cannot point outside the directory;
     * appending the separator keeps a sibling such as "downloadX" from matching "download", and
     * the download directory itself returns false.
     */
    private fun isInDownloadDir(file: File): Boolean {
        val base = File(ArcFaceManager.downloadDir.toString()).canonicalFile
        val target = file.canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val starter = Intent(context, ArcRegisterFaceMasterService::class.java)
            context.startService(starter)
        }

        @JvmStatic
        fun stop(context: Context) {
            val starter = Intent(context, ArcRegisterFaceMasterService::class.java)
            context.stopService(starter)
        }
    }

    override fun onCreate() {
        Log.e(TAG, "onCreate: ")

        super.onCreate()
        // The activation result is only logged; the receiver below is registered whether
        // activation succeeds or fails.
        ArcFaceHelper.active(this, object : BaseFaceEngine.ResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "激活成功")
            }

            override fun onFail(msg: String) {
                Log.e(TAG, "激活失败: " + msg)
            }
        })

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.lordefen.smartrobot.service.ArcDownloadFaceService")
        intentFilter.addAction("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
        registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy: ")

        for (registerHandler: ArcFaceRegisterHandler in registerHandlerList) {
            registerHandler.unInit()
        }
        registerHandlerList.clear()

        // unregisterReceiver throws if the receiver is not registered, so the failure is caught to
        // let super.onDestroy still run.
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onHandleIntent(intent: Intent?) {
        Process.setThreadPriority(1)

        // 初始化注册队列
        if (registerHandlerList.isEmpty()) {
            for (i in 0 until maxEngine) {
                registerHandlerList.add(ArcFaceRegisterHandler(ArcFaceManager.downloadDir, TAG))
            }

        }
        log("onHandleIntent: 准备注册人脸")


        synchronized(lockObject) {
            log("onHandleIntent: 等待")
            // Blocks this worker thread on lockObject, so later start intents queue behind it
            // rather than rebuilding the pool.
            lockObject.wait()
        }
    }


}
