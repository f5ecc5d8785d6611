/*
 * Brings the face library up to date before the face engine starts, and shows each step and its
 * counts on screen; sources other than ARC go straight to engine initialization. Progress arrives
 * from the download and registration services through a broadcast receiver, and from member
 * fetches through EventBus events. Both routes feed `checkStatus` and `initEngine`. While
 * registration runs, a one-second `Timer` posts `refreshProgress` to `handler`, and that method
 * uploads features and restarts the app once the register type reaches INIT_DONE. `initEngine` is
 * guarded by `isInInit` and reports success to the listener.
 */
package com.lordefen.doorface.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvono.base.extension.showToast
import com.pelvono.base.utils.AppHelper
import com.lordefen.doorface.R
import com.lordefen.doorface.view.MainActivity
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.engine.BaseFaceEngine
import com.lannorio.arc_face.manager.ArcConfigManager
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.service.ArcDownloadFaceService
import com.lannorio.arc_face.service.ArcRegisterFaceMasterService
import com.lannorio.arc_face.service.BroadType
import com.lannorio.arc_face.utils.ProgressUtil
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The constructor listener is held only for the lazy `listener` property below. Without it, the
 * activity must implement InitFragment.InitListener, or the first access throws
 * ClassCastException.
 */
class ArcRegisterFragment(listener: InitFragment.InitListener? = null) : BaseFragment() {

    /** Re-created by the system with no argument, the fragment reports to its activity. */
    private val listener by lazy { listener ?: activity as InitFragment.InitListener }

    /**
     * The timer task sets this flag before posting `refreshProgress`, and `refreshProgress` clears
     * it at its end, so at most one refresh waits in the handler queue at a time.
     */
    private var inRefresh = false
    /**
     * Holds the last broadcast type handled, and a broadcast with the same type as the one before
     * is ignored. It starts at -1, so the first broadcast is processed even when it has no extra
     * and so reads as 0.
     */
    private var lastType = -1
    /**
     * Set when engine initialization starts and cleared only in `onFail`. After a success it stays
     * true, so every later `initEngine` call returns at once.
     */
    private var isInInit = false
    /**
     * A `Handler()` with no argument binds to the looper of the thread that builds the fragment.
     * Callbacks from ArcFaceManager and the Timer thread are posted here before they touch views.
     */
    var handler = Handler()

    /**
     * Turns the `typeParam` of service broadcasts into a status line and the next step. It is
     * registered for two actions in `onCreateView`.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            try {
                // A broadcast without the extra reads as type 0.
                val type = intent.getIntExtra("typeParam", 0)
                if (lastType != type) {
                    lastType = type
                    when (type) {
                        BroadType.REGISTER_START_ACTION.typeValue -> {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "正在注册"
                            view?.findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE
                        }
                        BroadType.DOWNLOAD_SERVER_START_ACTION.typeValue -> {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "下载线上特征码"
                            view?.findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.GONE
                        }
                        BroadType.DOWNLOAD_SERVER_DONE_ACTION.typeValue -> {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "下载特征码成功，加载特征码"
                            OCMLogger.write("下载特征码成功 size=${ArcFaceManager.featureDir.listFiles()?.size}")
                            // Once the download is done, the face list is reloaded. The step that
                            // follows is posted to `handler` so that `fetchSyncMember` and the
                            // view update run on the handler's thread.
                            ArcFaceManager.initFaceList {
                                handler.post {
                                    view?.findViewById<TextView>(R.id.tvState)?.text = "检测修改"
                                    fetchSyncMember(view)
                                }
                            }
                        }
                        BroadType.DOWNLOAD_SERVER_FAIL_ACTION.typeValue -> {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "重试下载线上特征码"
                            view?.findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.GONE
                            // A failed download is retried at once here, with no delay or attempt
                            // limit.
                            ArcFaceManager.downloadDbUrl()
                        }
                        BroadType.SYNC_INCREMENT_DONE_ACTION.typeValue -> {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "修改检测完成"
                            OCMLogger.write("修改检测完成 size=${ArcFaceManager.featureDir.listFiles()?.size}")
                            ArcFaceManager.initFaceList {
                                // With zero faces, registration is skipped and the engine starts
                                // directly; otherwise `checkStatus` picks the next step from
                                // `faceRegisterType`.
                                if (ArcFaceManager.allFaceSize == 0L) {
                                    handler.post {
                                        view?.findViewById<TextView>(R.id.tvState)?.text = "没有人脸，初始化引擎"
                                        initEngine(view)
                                    }
                                } else {
                                    handler.post {
                                        checkStatus(view)
                                    }
                                }
                            }
                        }
                        BroadType.SYNC_EMPTY_DONE_ACTION.typeValue -> {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "初始化完成，无人脸"
                            OCMLogger.write("初始化完成，无人脸")
                            // Passing `isEmpty = true` makes `checkStatus` initialize the engine
                            // whatever the register type is.
                            checkStatus(view, true)
                        }
                    }
                }
            } catch (ex: Throwable) {
                // The exception is only printed. Because `lastType` was already updated, another
                // broadcast of the same type will not retry the step that failed.
                ex.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_arc_register, container, false)

        // Only the ARC source goes through registration; any other source initializes the engine
        // immediately.
        if (ArcFaceHelper.faceSource == ArcFaceHelper.FaceSource.ARC) {
            root.findViewById<TextView>(R.id.tvState)?.text = "检测注册"

            // 查询人脸
            ArcFaceManager.refreshAllFaceSize()
            // The receiver and EventBus are registered only inside this asynchronous callback, so
            // broadcasts sent before it runs are not seen. In the INIT_DONE branch they are
            // registered after `syncMember` answers, whatever its result.
            ArcFaceManager.checkRegister {
                if (ArcFaceManager.faceRegisterType == ArcFaceManager.FaceRegisterType.INIT_DONE) {
                    ArcFaceManager.syncMember { result ->

                        root.context.registerReceiver(receiver, IntentFilter().apply {
                            addAction("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                            addAction("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                        })
                        // Inside this lambda, `this` is the fragment, so `onMessageEvent` becomes
                        // the subscriber.
                        EventBus.getDefault().register(this)

                        handler.post {
                            checkStatus(root)
                        }
                    }
                } else {

                    root.context.registerReceiver(receiver, IntentFilter().apply {
                        addAction("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                        addAction("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                    })
                    EventBus.getDefault().register(this)

                    handler.post {
                        checkStatus(root)
                    }
                }
            }
        } else {
            initEngine(root)
        }

        return root
    }

    /**
     * Counts timer ticks, one per second. When it passes 60 (the 61st tick), it goes back to 0 and
     * both services are started again.
     */
    private var refreshCount = 0
    private var refreshTimer: Timer? = null
    /**
     * Runs on `handler`'s thread. Besides updating labels, it starts any service it finds stopped,
     * so the label shows the state from before that restart.
     */
    private fun refreshProgress(root: View?) {
        val fileSize = ArcFaceManager.featureDir.listFiles()?.size ?: 0
        var isDownloadServiceRunning = ProgressUtil.isServiceRunning(context, ArcDownloadFaceService::class.java.name)
        var serviceState = "下载服务: " + if (isDownloadServiceRunning) "运行中" else {
            context?.let { ArcDownloadFaceService.start(it) }
            "已停止"
        }
        var isRegisterServiceRunning = ProgressUtil.isServiceRunning(context, ArcRegisterFaceMasterService::class.java.name)
        serviceState += "，  注册服务: ${if (isRegisterServiceRunning) "运行中" else {
            context?.let { ArcRegisterFaceMasterService.start(it) }
            "已停止"
        }}"
        root?.findViewById<TextView>(R.id.tvService)?.text = serviceState

        // INIT_DONE means registration is finished: the final counts are shown, features are
        // uploaded, the app restarts after 3000 ms, and the refresh timer stops.
        when (ArcFaceManager.faceRegisterType) {
            ArcFaceManager.FaceRegisterType.INIT_DONE -> {
                root?.findViewById<TextView>(R.id.tvDownloadNum)?.text = "下载：成功待处理（0），" +
                        " 下载中(0)，" +
                        " 失败（${ArcFaceManager.getFailFaceCount()}）"
                root?.findViewById<TextView>(R.id.tvRegisterNum)?.text = "注册：总人脸数（${ArcFaceManager.allFaceSize}），" +
                        " 注册中0，" +
                        " 已注册（${fileSize}）"
                // The upload callback stores the returned version and URL in ArcConfigManager.
                ArcFaceManager.tryUploadFeature { version, url ->
                    ArcConfigManager.dbVersion = version
                    ArcConfigManager.dbUrl = url
                }

                // 完成下载 重新加载人脸特征码
                OCMLogger.write("特征码加载完成，准备重新启动")
                // `ArcFaceHelper.uninit()` runs before the restart, 3 seconds after this point.
                handler.postDelayed({
                    ArcFaceHelper.uninit()
                    AppHelper.restartApp(
                            context,
                            MainActivity::class.java)
                }, 3000)

                // 关闭定时刷新
                refreshTimer?.cancel()
                refreshTimer = null
            }
            else -> {
                // Until INIT_DONE, the pending, downloading, failed and registering counts are
                // shown, refreshed on every tick.
                root?.findViewById<TextView>(R.id.tvDownloadNum)?.text = "下载：成功待处理（${ArcFaceManager.getDownloadCount()}），" +
                        " 下载中(${ArcFaceManager.getDownloadingCount()})\n" +
                        "失败（${ArcFaceManager.getFailFaceCount()}）"
                root?.findViewById<TextView>(R.id.tvRegisterNum)?.text = "注册：总人脸数（${ArcFaceManager.allFaceSize}），" +
                        " 注册中（${ArcFaceManager.getRegisteringCount()}）\n" +
                        "已注册（${fileSize}）"
            }
        }
        // Clearing the flag lets the next timer tick post another refresh.
        inRefresh = false
    }

    /**
     * On failure it shows a notice and calls itself again after 5000 ms, with no retry limit. On
     * success nothing more is done here.
     */
    private fun fetchSyncMember(root: View?) {
        ArcFaceManager.syncMember { result ->
            if (result.exceptionOrNull() != null) {
                root?.findViewById<TextView>(R.id.tvState)?.text = "获取会员信息失败，5秒后重试.."
                handler.postDelayed({
                    root?.findViewById<TextView>(R.id.tvState)?.text = "重新获取会员信息"
                    fetchSyncMember(root)
                }, 5000)
            }
        }
    }

    /**
     * Chooses the next startup step. `isEmpty` forces engine initialization; otherwise the current
     * `faceRegisterType` decides, and a type not listed does nothing.
     */
    private fun checkStatus(root: View?, isEmpty: Boolean = false) {
        if (isEmpty) {
            root?.findViewById<TextView>(R.id.tvState)?.text = "初始化引擎"
            initEngine(root)
        } else {
            when (ArcFaceManager.faceRegisterType) {
                ArcFaceManager.FaceRegisterType.INIT_DONE -> {
                    root?.findViewById<TextView>(R.id.tvState)?.text = "初始化引擎"
                    initEngine(root)
                }
                ArcFaceManager.FaceRegisterType.WAIT_INIT -> {
                    root?.findViewById<TextView>(R.id.tvState)?.text = "初始化人脸"
                    ArcFaceManager.syncMember()
                }
                ArcFaceManager.FaceRegisterType.WAIT_DOWNLOAD_SERVER -> {
                    root?.findViewById<TextView>(R.id.tvState)?.text = "准备下载特征码"
                    ArcFaceManager.downloadDbUrl()
                }
                // Loads the face list first. With zero faces the engine starts; otherwise both
                // services start, and the timer tracks them until `refreshProgress` sees
                // INIT_DONE.
                ArcFaceManager.FaceRegisterType.WAIT_REGISTER -> {
                    root?.findViewById<TextView>(R.id.tvState)?.text = "等待注册"
                    ArcFaceManager.initFaceList {
                        if (ArcFaceManager.allFaceSize == 0L) {
                            handler.post {
                                root?.findViewById<TextView>(R.id.tvState)?.text = "没有人脸，初始化引擎"
                                initEngine(root)
                            }
                        } else {
                            root?.context?.let {
                                ArcRegisterFaceMasterService.start(it)
                                ArcDownloadFaceService.start(it)
                            }
                            startRefreshTimer()
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelling the old timer first means repeated calls leave one timer running. The task runs
     * every 1000 ms after a 1000 ms delay on the Timer thread and posts UI work through `handler`.
     */
    private fun startRefreshTimer() {
        refreshTimer?.cancel()
        refreshTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    refreshCount++

                    // 60秒重新启动服务
                    if (refreshCount > 60) {
                        refreshCount = 0
                        context?.let {
                            ArcRegisterFaceMasterService.start(it)
                            ArcDownloadFaceService.start(it)
                        }
                    }

                    // If the main thread falls behind, this flag stops refresh posts from piling
                    // up.
                    if (!inRefresh) {
                        inRefresh = true
                        handler.post {
                            // `view` is read when the post runs, so it is null once the view is
                            // gone. Every view access in `refreshProgress` is a safe call.
                            refreshProgress(view)
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    override fun onDestroy() {
        // The timer is cancelled first so that no tick posts work after destruction.
        refreshTimer?.cancel()
        refreshTimer = null
        // The receiver may never have been registered, because registration happens in an
        // asynchronous callback. `unregisterReceiver` throws IllegalArgumentException in that
        // case, and the try block catches it.
        try {
            context?.unregisterReceiver(receiver)
            EventBus.getDefault().unregister(this)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, so views can be touched directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ArcFaceManager.FaceManagerEvent) {
        when (event.type) {
            ArcFaceManager.FaceManagerEventType.FETCH_FACE_SUCCESS -> {

                // If a dbVersion is stored, the feature database is downloaded; if it is empty,
                // both services start and register faces with the refresh timer running.
                if (ArcConfigManager.dbVersion.isNotEmpty()) {
                    view?.findViewById<TextView>(R.id.tvState)?.text = "获取人脸成功, 准备下载"
                    ArcFaceManager.downloadDbUrl()
                } else {

                    view?.findViewById<TextView>(R.id.tvState)?.text = "获取人脸成功, 准备注册"
                    context?.let {
                        ArcRegisterFaceMasterService.start(it)
                        ArcDownloadFaceService.start(it)
                    }
                    startRefreshTimer()
                }
            }
            ArcFaceManager.FaceManagerEventType.FETCH_FACE_INCREMENT_SUCCESS -> {
                view?.findViewById<TextView>(R.id.tvState)?.text = "获取增量人脸成功, 准备注册"
                // After an incremental fetch, the reloaded face count decides between starting the
                // engine directly and registering through the services.
                ArcFaceManager.initFaceList {
                    if (ArcFaceManager.allFaceSize == 0L) {
                        handler.post {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "没有人脸，初始化引擎"
                            initEngine(view)
                        }
                    } else {
                        view?.context?.let {
                            ArcRegisterFaceMasterService.start(it)
                            ArcDownloadFaceService.start(it)
                        }
                        startRefreshTimer()
                    }
                }
            }
            ArcFaceManager.FaceManagerEventType.FETCH_FACE_FAIL -> {
                view?.findViewById<TextView>(R.id.tvState)?.text = "获取人脸失败，重新获取"
                // A failed fetch calls `syncMember` again at once.
                ArcFaceManager.syncMember()
            }
            else -> {}
        }
    }

    /**
     * Returns at once while an initialization is running or after one has succeeded. The refresh
     * timer is stopped so progress updates do not overwrite the engine's status.
     */
    private fun initEngine(root: View?) {
        if (isInInit) {
            return
        }
        isInInit = true
        refreshTimer?.cancel()
        refreshTimer = null

        // 初始化人脸
        context?.let { context ->
            ArcFaceManager.initFaceList {
                // The context captured outside the callback is used here, so the engine still gets
                // one even if the fragment detaches while the face list loads.
                ArcFaceHelper.initEngine(context, object : BaseFaceEngine.ResultCallback {
                    override fun onSuccess() {
                        listener.onInitSuccess()
                    }

                    override fun onFail(msg: String) {
                        context.showToast(msg)
                        root?.findViewById<TextView>(R.id.tvState)?.text = msg

                        // Clearing the guard after a failure lets a later `initEngine` call try
                        // again.
                        isInInit = false
                    }
                })
            }
        }
    }
}
