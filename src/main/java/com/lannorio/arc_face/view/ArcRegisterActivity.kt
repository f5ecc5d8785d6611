/*
 * Brings face recognition to a usable state before the app moves on. A non-ARC source goes
 * straight to engine init. For ARC, the activity reads the registration state, then registers a
 * broadcast receiver and an EventBus subscriber; each broadcast or event it receives triggers the
 * next step: member sync, feature-database download, face-list load, register/download services
 * and progress polling, ending in initEngine. The step handlers share handler, lastType,
 * refreshTimer, inRefresh and isInInit. The receiver and EventBus are always registered before
 * checkStatus is posted, so the first step's results are caught.
 */
package com.lannorio.arc_face.view

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvono.base.extension.showToast
import com.pelvono.base.extension.startNewActivity
import com.pelvono.base.utils.AppHelper
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.R
import com.lannorio.arc_face.engine.BaseFaceEngine
import com.lannorio.arc_face.manager.ArcConfigManager
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.service.ArcDownloadFaceService
import com.lannorio.arc_face.service.ArcRegisterFaceMasterService
import com.lannorio.arc_face.service.BroadType
import com.lannorio.arc_face.utils.ProgressUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask

//本界面负责：同步、下载、注册人脸，以及初始化引擎，所有任务按顺序排队逐个执行
class ArcRegisterActivity : Activity() {

    //登陆成功后跳转界面（注意： 是由启动端(设置)决定跳转哪个界面）
    companion object {
        //初始化成功返回码
        const val RESULT_SUCCESS_CODE = 10001

        /**
         * Static, so it outlives any one instance and is read by the engine success callback; when
         * null, success finishes without opening another screen.
         */
        var successJumpActivity: Class<*>?=null                     //跳到的目标界面
        /**
         * Static; when null, the timed restart in refreshProgress falls back to relaunching this
         * activity.
         */
        var restartActivity: Class<*>?=null                         //遇到人脸识别sdk重启问题，自动重启的界面

        //完全覆盖式
        fun start(context: Context, jumpActivity: Class<*>, tmpRestartActivity: Class<*>
        ) {
            // Each call overwrites both targets, so the most recent caller decides where success
            // and restart lead.
            successJumpActivity = jumpActivity
            restartActivity = tmpRestartActivity
            context.startNewActivity(ArcRegisterActivity::class.java)
        }
    }

    /**
     * Guards the main-thread queue: a timer tick sets it before posting refreshProgress, and
     * refreshProgress clears it at the end, so at most one refresh is pending at a time.
     */
    private var inRefresh = false
    /**
     * Blocks a second initEngine while one is running; only the failure callback clears it.
     */
    internal var isInInit = false
    /**
     * Counts one-second timer ticks; once it passes 60 both services are started again and it
     * resets to 0.
     */
    private var refreshCount = 0
    private var refreshTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        OCMLogger.write(javaClass.simpleName + ": onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_arc_register)

        //如果不是ARC人脸识别，直接走初始化引擎流程
        if (ArcFaceHelper.faceSource != ArcFaceHelper.FaceSource.ARC) {
            // Non-ARC sources have no registration steps, so none of the receiver, EventBus or
            // timer state is set up on this path.
            initEngine()
        } else {
            checkArc()
        }
    }
    
    //如果配置的是ARC人脸识别，进行检测注册的子流程
    private fun checkArc() {
        findViewById<TextView>(R.id.tvState)?.text = "检测注册"
        // Refreshes the total face count before checkRegister reads the registration state.
        ArcFaceManager.refreshAllFaceSize()

        // Both branches register the receiver and EventBus and post checkStatus; in the INIT_DONE
        // branch this waits for the syncMember callback, whatever its result.
        ArcFaceManager.checkRegister {
            if (ArcFaceManager.faceRegisterType == ArcFaceManager.FaceRegisterType.INIT_DONE) { //如果注册初始化完成，直接获取会员数据
                ArcFaceManager.syncMember {result ->

                    val filter = IntentFilter()
                    filter.addAction("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                    filter.addAction("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                    // Registered only inside this callback, so onDestroy wraps the unregister
                    // calls in a try for the case where this never ran.
                    registerReceiver(receiver, filter)

                    EventBus.getDefault().register(this)
                    // Posted so checkStatus runs on the main thread after registration has
                    // completed.
                    handler.post {checkStatus()}
                }
            } else { //尚未初始化完成，监听进度并检查当前状态

                val filter = IntentFilter()
                filter.addAction("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                filter.addAction("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                registerReceiver(receiver, filter)

                EventBus.getDefault().register(this)
                handler.post {checkStatus()}
            }
        }
    }

    //定时刷新下载、注册进度
    internal fun refreshProgress() {
        // Registered count equals the number of files in featureDir; a null listFiles result
        // leaves it at 0.
        var sumCount = 0
        //注册过的人脸列表数目
        val list = ArcFaceManager.featureDir.listFiles()
        if (list != null) {
            sumCount = list.size
        }


        var downloadState = ""
        // Checking status also restarts the service: if it is not running it is started and this
        // tick shows it as stopped.
        if (ProgressUtil.isServiceRunning(
                this@ArcRegisterActivity,
                ArcDownloadFaceService::class.java.name
            )
        ) {
            downloadState = "运行中"
        } else {
            ArcDownloadFaceService.start(this@ArcRegisterActivity)
            downloadState = "已停止"
        }
        var registerState = " 注册服务: "
        if (ProgressUtil.isServiceRunning(
                this@ArcRegisterActivity,
                ArcRegisterFaceMasterService::class.java.name
            )
        ) {
            registerState += "运行中"
        } else {
            ArcRegisterFaceMasterService.start(this@ArcRegisterActivity)
            registerState += "已停止"
        }
        findViewById<TextView>(R.id.tvService)?.text = "下载服务: " + downloadState + "， " + registerState

        when (ArcFaceManager.faceRegisterType) {
            // With registration finished, pending and in-progress counts are shown as fixed zeros.
            ArcFaceManager.FaceRegisterType.INIT_DONE -> {
                //下载：成功待处理（），下载中()，失败（），注册：总人脸数（），注册中，已注册（）
                findViewById<TextView>(R.id.tvDownloadNum)?.text = "下载：" + "成功待处理（0），" +
                        " 下载中(0)，" + " 失败（" + ArcFaceManager.getFailFaceCount() + "）"
                findViewById<TextView>(R.id.tvRegisterNum)?.text = "注册：" + "总人脸数（" + ArcFaceManager.allFaceSize + "），" +
                        " 注册中0，" + " 已注册（" + sumCount + "）"

                // Stores the version and URL reported back, which onMessageEvent later tests
                // through dbVersion.
                ArcFaceManager.tryUploadFeature{ vsersion, url ->
                    ArcConfigManager.dbVersion = vsersion
                    ArcConfigManager.dbUrl= url
                }

                //重新启动
                OCMLogger.write("特征码加载完成，准备重新启动")
                // After 3000 ms the engine is released and the app restarts into restartActivity,
                // or this activity if none is set.
                handler.postDelayed({
                    ArcFaceHelper.uninit()
                    AppHelper.restartApp(this, restartActivity?:ArcRegisterActivity::class.java)
                }, 3000)

                // Cancelling here stops further ticks, and inRefresh kept any other refresh from
                // being queued, so the restart is scheduled once.
                refreshTimer?.cancel()
                refreshTimer = null
            }
            else -> {
                //下载：成功待处理（），下载中()，失败（），注册：总人脸数（），注册中，已注册（）
                findViewById<TextView>(R.id.tvDownloadNum)?.text = "下载：" + "成功待处理（${ArcFaceManager.getDownloadCount()}），" +
                        " 下载中(${ArcFaceManager.getDownloadingCount()})\n" + "失败（" + ArcFaceManager.getFailFaceCount() + "）"
                findViewById<TextView>(R.id.tvRegisterNum)?.text = "注册：" + "总人脸数（" + ArcFaceManager.allFaceSize + "），" +
                        " 注册中（${ArcFaceManager.getRegisteringCount()}）\n" + "已注册（" + sumCount + "）"
            }
        }

        // Lets the next timer tick post another refresh.
        inRefresh = false
    }


    //反复重试直到获取会员
    internal fun fetchSyncMember() {
        // Retries every 5 s with no limit while the result is a failure; on success nothing
        // happens here, because the next step arrives as a broadcast or event.
        ArcFaceManager.syncMember { result ->
            if (result.isFailure) {
                findViewById<TextView>(R.id.tvState)?.text = "获取会员信息失败，5秒后重试.."
                handler.postDelayed({
                    findViewById<TextView>(R.id.tvState)?.text = "重新获取会员信息"
                    fetchSyncMember()
                }, 5000)
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so posted blocks may touch views.
     */
    internal var handler = Handler()
    /**
     * Starting at -1 means the first broadcast is always handled; a broadcast repeating the
     * previous typeParam is ignored, and a missing extra reads as 0.
     */
    internal var lastType = -1
    internal val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // Any exception from a step is printed and dropped, so the receiver keeps running.
                try {
                    val typeParam = intent.getIntExtra("typeParam", 0)
                    if (lastType != typeParam) {
                        lastType = typeParam
                        if (typeParam == BroadType.REGISTER_START_ACTION.typeValue) {
                            findViewById<TextView>(R.id.tvState)?.text = "正在注册"
                            findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE
                        } else if (typeParam == BroadType.DOWNLOAD_SERVER_START_ACTION.typeValue) {
                            findViewById<TextView>(R.id.tvState)?.text = "下载线上特征码"
                            findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.GONE
                        } else if (typeParam == BroadType.DOWNLOAD_SERVER_DONE_ACTION.typeValue) {
                            findViewById<TextView>(R.id.tvState)?.text = "下载特征码成功，加载特征码"
                            // The file list is read only to log how many feature files exist.
                            val list = ArcFaceManager.featureDir.listFiles()
                            OCMLogger.write("下载特征码成功 size=" + list?.size)
                            // Work after the face list loads is posted to handler so the label
                            // change and the member sync run on the main thread.
                            ArcFaceManager.initFaceList {
                                handler.post {
                                    findViewById<TextView>(R.id.tvState)?.text = "检测修改"
                                    fetchSyncMember()
                                }
                            }
                        } else if (typeParam == BroadType.DOWNLOAD_SERVER_FAIL_ACTION.typeValue) {
                            // The download is requested again straight away, with no delay.
                            findViewById<TextView>(R.id.tvState)?.text = "重试下载线上特征码"
                            findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.GONE
                            //重新尝试
                            ArcFaceManager.downloadDbUrl()
                        } else if (typeParam == BroadType.SYNC_INCREMENT_DONE_ACTION.typeValue) {
                            findViewById<TextView>(R.id.tvState)?.text = "修改检测完成"
                            val list = ArcFaceManager.featureDir.listFiles()
                            OCMLogger.write("修改检测完成 size=" + list?.size)
                            ArcFaceManager.initFaceList {
                                // allFaceSize is a Long; 0L means there is nothing to register, so
                                // the engine is started instead of going back to checkStatus.
                                if (ArcFaceManager.allFaceSize == 0L) {
                                    handler.post {
                                        findViewById<TextView>(R.id.tvState)?.text = "没有人脸，初始化引擎"
                                        initEngine()
                                    }
                                } else {
                                    handler.post {
                                        checkStatus()
                                    }
                                }
                            }
                        } else if (typeParam == BroadType.SYNC_EMPTY_DONE_ACTION.typeValue) {
                            findViewById<TextView>(R.id.tvState)?.text = "初始化完成，无人脸"
                            OCMLogger.write("初始化完成，无人脸")
                            // Passing true makes checkStatus skip the registration-state switch
                            // and go straight to engine init.
                            checkStatus(true)
                        }
                    }


                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }
        }
    }

    /**
     * Dispatches on faceRegisterType; each branch starts one step whose completion comes back
     * through the receiver or onMessageEvent.
     */
    internal fun checkStatus(isEmpty: Boolean = false) {
        if (isEmpty) {
            findViewById<TextView>(R.id.tvState)?.text = "初始化引擎"
            initEngine()
            return
        }

        when (ArcFaceManager.faceRegisterType) {
            ArcFaceManager.FaceRegisterType.INIT_DONE -> {
                findViewById<TextView>(R.id.tvState)?.text = "初始化引擎"
                initEngine()
            }
            // Completion of this sync comes back as a FaceManagerEvent.
            ArcFaceManager.FaceRegisterType.WAIT_INIT -> {
                findViewById<TextView>(R.id.tvState)?.text = "初始化人脸"
                ArcFaceManager.syncMember()
            }
            // The download result comes back as a DOWNLOAD_SERVER_DONE or DOWNLOAD_SERVER_FAIL
            // broadcast.
            ArcFaceManager.FaceRegisterType.WAIT_DOWNLOAD_SERVER -> {
                findViewById<TextView>(R.id.tvState)?.text = "准备下载特征码"
                ArcFaceManager.downloadDbUrl()
            }
            ArcFaceManager.FaceRegisterType.WAIT_REGISTER -> {
                findViewById<TextView>(R.id.tvState)?.text = "等待注册"
                ArcFaceManager.initFaceList {
                    if (ArcFaceManager.allFaceSize == 0L) {
                        handler.post {
                            findViewById<TextView>(R.id.tvState)?.text = "没有人脸，初始化引擎"
                            initEngine()
                        }
                    } else {
                        // Faces exist, so both services run and the one-second timer tracks them
                        // until the state reaches INIT_DONE.
                        ArcRegisterFaceMasterService.start(this@ArcRegisterActivity)
                        ArcDownloadFaceService.start(this@ArcRegisterActivity)
                        startRefreshTimer()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Cancels any previous timer so only one polling timer exists; ticks begin after 1000 ms and
     * repeat every 1000 ms on the timer's own thread.
     */
    private fun startRefreshTimer() {
        refreshTimer?.cancel()
        refreshTimer = null
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                refreshCount++
                //防止停止，再重新启动
                if (refreshCount > 60) {
                    refreshCount = 0
                    ArcRegisterFaceMasterService.start(this@ArcRegisterActivity)
                    ArcDownloadFaceService.start(this@ArcRegisterActivity)
                }

                // inRefresh is set on the timer thread and cleared on the main thread, which keeps
                // refreshes from piling up.
                if (!inRefresh) {
                    inRefresh = true
                    handler.post {
                        refreshProgress()
                    }
                }
            }

        }, 1000, 1000)
    }

    /**
     * The timer is cancelled first so no tick posts a refresh while teardown runs.
     */
    override fun onDestroy() {
        OCMLogger.write(javaClass.simpleName + ": onDestroy")
        refreshTimer?.cancel()
        refreshTimer = null
        try {
            unregisterReceiver(receiver)
            EventBus.getDefault().unregister(this)
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * MAIN thread mode lets the handler update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ArcFaceManager.FaceManagerEvent) {
        when (event.type) {
            ArcFaceManager.FaceManagerEventType.FETCH_FACE_SUCCESS -> {
                // A non-empty dbVersion means a server feature database is known, so it is
                // downloaded to fill gaps; otherwise faces are registered locally.
                if (ArcConfigManager.dbVersion.length > 0) {
                    findViewById<TextView>(R.id.tvState)?.text = "获取人脸成功, 准备下载"
                    //尝试下载进行补齐
                    ArcFaceManager.downloadDbUrl()
                } else {
                    findViewById<TextView>(R.id.tvState)?.text = "获取人脸成功, 准备注册"
                    ArcRegisterFaceMasterService.start(this)
                    ArcDownloadFaceService.start(this)
                    startRefreshTimer()
                }
            }
            ArcFaceManager.FaceManagerEventType.FETCH_FACE_INCREMENT_SUCCESS -> {
                // Once the list is loaded, an empty list goes to engine init and a non-empty one
                // starts the services and timer, the same as the WAIT_REGISTER branch.
                findViewById<TextView>(R.id.tvState)?.text = "获取增量人脸成功, 准备注册"
                ArcFaceManager.initFaceList {
                    if (ArcFaceManager.allFaceSize == 0L) {
                        handler.post {
                            findViewById<TextView>(R.id.tvState)?.text = "没有人脸，初始化引擎"
                            initEngine()
                        }
                    } else {
                        ArcRegisterFaceMasterService.start(this@ArcRegisterActivity)
                        ArcDownloadFaceService.start(this@ArcRegisterActivity)
                        startRefreshTimer()
                    }
                }
            }
            // Re-syncs at once with no delay, so repeated failures loop as fast as the events
            // arrive.
            ArcFaceManager.FaceManagerEventType.FETCH_FACE_FAIL -> {
                findViewById<TextView>(R.id.tvState)?.text = "获取人脸失败，重新获取"
                ArcFaceManager.syncMember()
            }
            else -> {}
        }
    }

    /**
     * Returns early while an init is in progress; stops the timer so no progress refresh or timed
     * restart interrupts it, loads the face list, then initializes the engine with the application
     * context.
     */
    internal fun initEngine() {
        if (isInInit) {
            return
        }
        isInInit = true
        refreshTimer?.cancel()
        refreshTimer = null

        ArcFaceManager.initFaceList {
            ArcFaceHelper.initEngine(application, object : BaseFaceEngine.ResultCallback {
                // isInInit stays true after success, so no later event can start the engine again
                // before finish.
                override fun onSuccess() {
                    //跳转
                    successJumpActivity?.let { startNewActivity(it) }
                    //正常返回
                    setResult(RESULT_SUCCESS_CODE)
                    // The result code is set before finish so the caller receives
                    // RESULT_SUCCESS_CODE.
                    finish()
                }

                override fun onFail(msg: String) {
                    showToast(msg)
                    findViewById<TextView>(R.id.tvState)?.text = msg
                    // Clearing the guard lets a later event or state check try engine init again.
                    isInInit = false
                }
            })
        }
    }

}
