/*
 * Runs face detection and recognition on camera preview frames, and reports the results to a
 * listener. The device is activated once, then the tracking, liveness and recognition engines are
 * set up one after another. After that, each frame given through setRgbData and setIRData is
 * tracked in processPreviewData. The first face found goes to a liveness executor of up to five
 * queued tasks, or straight to a recognition executor that holds one queued task. State such as
 * isPause, isPreview, renderColor, the frame buffers and the listener is shared by the frame
 * thread and both executors. Every listener callback is posted through handler.
 */
package com.lannorio.arc_face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.pelvono.serverapi.convert.Base64Util
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.network.BaiduFaceApi
import com.lordefen.ocmlogger.AWSHelper
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.engine.BaseFaceEngine
import com.lannorio.arc_face.engine.FaceLivenessEngine
import com.lannorio.arc_face.engine.FaceRecognitionEngine
import com.lannorio.arc_face.engine.FaceTrackEngine
import com.lannorio.arc_face.manager.ArcConfigManager
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.manager.DeviceManager
import com.lannorio.arc_face.manager.MQTTManager
import com.lannorio.arc_face.model.CompareResult
import com.lannorio.arc_face.realm.ArcMemberModel
import com.lannorio.arc_face.realm.RealmManager
import com.lannorio.arc_face.service.ArcDownloadFaceService
import com.lannorio.arc_face.service.ArcRegisterFaceMasterService
import com.lannorio.arc_face.service.ArcRegisterFaceSlaveService
import com.lannorio.arc_face.service.CheckTaskIntentService
import com.lordefen.doorface.Utils.BitmapUtils
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ArcFaceHelper {
    private val TAG = ArcFaceHelper::class.java.simpleName

    private var weakContext: WeakReference<Context>? = null

    private lateinit var ftEngine: FaceTrackEngine
    private lateinit var flEngine: FaceLivenessEngine
    private lateinit var frEngine: FaceRecognitionEngine
    /**
     * Null until initEngine builds it, so the execute calls made through ?. before that quietly
     * drop the work.
     */
    private var flExecutor: ExecutorService? = null
    private var frExecutor: ExecutorService? = null
    var awsHelper: AWSHelper? = null
        private set
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that first touches
     * this object; every listener and ResultCallback call goes through it.
     */
    private val handler = Handler()
    private val mqttManager = MQTTManager()

    /**
     * Starts true, so no recognition runs until resumeRec or the recovery in checkRecStatus clears
     * it. FaceRecognizeRunnable also sets it to true, so that only one recognition runs at a time.
     */
    private var isPause = true

    /**
     * When false, frames with a face only turn renderColor to NO_TEMP and never reach liveness or
     * recognition.
     */
    var isTempPass = true //是否允许识别

    private var faceRecognizeListener: FaceRecognizeListener? = null

    /**
     * Holds the listener that stopPreview parks, so that startPreview can put it back.
     */
    private var tmpFaceRecognizeListener: FaceRecognizeListener? = null

    private var isPreview = true

    var faceSource: FaceSource = FaceSource.ARC

    /**
     * Written by the frame thread and both executor threads; the value read is whatever was
     * written last.
     */
    var renderColor: Int = FaceColor.NO_ALIVE.color
        private set

    /**
     * Only read and changed by lowScore.
     */
    private var lowScoreCount = 0 //低置信度连续次数

    /**
     * Start time of the last recognition; gives the 2 s gap for the BAIDU and CUSTOM sources.
     */
    private var lastRecTime = 0L

    private var rgbWidth = 0
    private var rgbHeight = 0
    private var irWidth = 0
    private var irHeight = 0
    private var rgbNv21: ByteArray? = null //预览视频流 可见光
    private var irNv21: ByteArray? = null
    /**
     * Set only when a frame holds at least one face; checkRecStatus uses it to decide when to
     * recover.
     */
    private var lastHasFaceTime = 0L

    /**
     * Works on a new thread. It loads the config, creates awsHelper and stores the context. Online
     * activation is called only while the shared-preference flag is unset. The outcome is posted
     * to callback on the handler thread.
     */
    fun active(context: Context, callback: BaseFaceEngine.ResultCallback) {
        object : Thread() {
            override fun run() {
                ArcConfigManager.loadForSP(context)
                BitmapUtils.init(context)

                awsHelper = AWSHelper(context)

                weakContext = WeakReference(context)

                val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                var arcCode = -1
                // Once the flag is saved, later runs skip activeOnline entirely.
                if (!sp.getBoolean(activeKey, false)) {
                    // 获取激活码 激活引擎
                    arcCode = FaceEngine.activeOnline(context, APP_ID, SDK_KEY)
                    // 90114: 引擎已激活
                    if (arcCode != ErrorInfo.MOK && arcCode != 90114) {
                        handler.post {
                            callback.onFail("激活虹软引擎失败 $arcCode")
                        }
                        Log.i(TAG, "initEngine Fail! $arcCode")
                        return
                    }
                    // 激活成功 存sp
                    sp.edit().putBoolean(activeKey, true).apply()
                }
                handler.post {
                    callback.onSuccess()
                }
            }
        }.start()
    }

    /**
     * Chains the setup, because each step starts in the onSuccess of the step before: track
     * engine, then liveness engine, then either Baidu auth or the recognition engine with the
     * services and MQTT. The liveness pool keeps one core thread over a queue of five. The
     * recognition pool has one thread and one queue slot. A failure at any step reaches
     * callback.onFail, and later steps do not run.
     */
    fun initEngine(context: Context, callback: BaseFaceEngine.ResultCallback) {
        object : Thread() {
            override fun run() {
                flExecutor = ThreadPoolExecutor(
                    1, queueSize, 0,
                    TimeUnit.MILLISECONDS, flThreadQueue
                )
                frExecutor = ThreadPoolExecutor(
                    1, 1, 0,
                    TimeUnit.MILLISECONDS, frThreadQueue
                )
                ftEngine = FaceTrackEngine(context)
                flEngine = FaceLivenessEngine(context)
                frEngine = FaceRecognitionEngine(context)

                ftEngine.initEngine(object : BaseFaceEngine.ResultCallback {
                    override fun onFail(msg: String) {
                        handler.post { callback.onFail(msg) }
                    }

                    override fun onSuccess() {
                        flEngine.initEngine(object : BaseFaceEngine.ResultCallback {
                            override fun onFail(msg: String) {
                                handler.post { callback.onFail(msg) }
                            }

                            override fun onSuccess() {
                                // The BAIDU source never calls frEngine.initEngine, and it starts
                                // none of the services or MQTT.
                                if (faceSource == FaceSource.BAIDU) {
                                    BaiduFaceApi.auth { result ->
                                        result.exceptionOrNull()?.let {
                                            handler.post { callback.onFail(it.message ?: it.localizedMessage) }
                                        }
                                        if (result.isSuccess) {
                                            // The ft and fl engines are ready here, which
                                            // setThreshold needs.
                                            setThreshold(ArcConfigManager.livenessThreshold)
                                            handler.post { callback.onSuccess() }
                                        }
                                    }
                                } else {
                                    frEngine.initEngine(object : BaseFaceEngine.ResultCallback {
                                        override fun onFail(msg: String) {
                                            handler.post { callback.onFail(msg) }
                                        }

                                        override fun onSuccess() {
                                            setThreshold(ArcConfigManager.livenessThreshold)
                                            ArcRegisterFaceSlaveService.start(context)
                                            ArcDownloadFaceService.start(context)
                                            CheckTaskIntentService.start(context)
                                            mqttManager.connect(context)
                                            handler.post {
                                                callback.onSuccess()
                                            }
                                        }
                                    })
                                }
                            }
                        })
                    }
                })
            }
        }.start()
    }

    /**
     * Each try block stands alone, so a throw from an engine that is not yet set up (the lateinit
     * access error) or from its unInit does not stop the later steps. The services are stopped
     * through ApiConfig.weakContext, not through this object's weakContext.
     */
    fun uninit() {
        try {
            ftEngine.unInitEngine()
            flEngine.unInitEngine()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            frEngine.unInitEngine()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            ApiConfig.weakContext?.get()?.let {
                CheckTaskIntentService.stop(it)
                ArcDownloadFaceService.stop(it)
                ArcRegisterFaceMasterService.stop(it)
                ArcRegisterFaceSlaveService.stop(it)
            }
            mqttManager.disconnect()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Puts back the listener that stopPreview parked, then lets frames be tracked again.
     */
    fun startPreview() {
        tmpFaceRecognizeListener?.let {
            faceRecognizeListener = it
            tmpFaceRecognizeListener = null
        }
        isPreview = true
    }

    /**
     * Parks the listener, so callbacks already posted find null and do nothing.
     */
    fun stopPreview() {
        faceRecognizeListener?.let {
            tmpFaceRecognizeListener = it
            faceRecognizeListener = null
        }
        isPreview = false
    }

    fun pauseRec() {
        isPause = true
    }

    fun resumeRec() {
        isPause = false
    }

    /**
     * Recovery for a pause or a stopped preview. If more than 60 s have passed since the last
     * face, it logs, clears isPause and restarts the preview. lastHasFaceTime starts at 0, so the
     * first frame seen while the initial isPause is true already passes the 60_000 check and
     * unpauses.
     */
    fun checkRecStatus() {
        if (isPause || !isPreview) {
            val timespan = System.currentTimeMillis() - lastHasFaceTime
            if (timespan > 60_000) {
                OCMLogger.write("状态异常超过 ${timespan}ms，isPause=${isPause}, isPreview=${isPreview}, this::ftEngine.isInitialized=${this::ftEngine.isInitialized}, 恢复处理")
                isPause = false
                startPreview()
            }
        }
    }

    /**
     * Needs both lateinit engines to be ready, or it throws. The value is also saved in
     * ArcConfigManager.
     */
    fun setThreshold(threshold: Float) {
        ftEngine.setThreshold(threshold)
        flEngine.setThreshold(threshold)
        ArcConfigManager.livenessThreshold = threshold
    }

    /**
     * Keeps the caller's array by reference; processPreviewData clones it before use.
     */
    fun setRgbData(data: ByteArray?, width: Int, height: Int) {
        rgbNv21 = data
        rgbWidth = width
        rgbHeight = height
    }

    fun setIRData(data: ByteArray?, width: Int, height: Int) {
        irNv21 = data
        irWidth = width
        irHeight = height
    }

    fun setFaceRecognizeListener(listener: FaceRecognizeListener) {
        this.faceRecognizeListener = listener
    }

    @Synchronized
    fun processPreviewData() {
        checkRecStatus()

        if (!isPreview) {
            if (::ftEngine.isInitialized) {
                if (ftEngine.faceInfoList.isNotEmpty()) {
                    ftEngine.faceInfoList.clear()
                }
            }
            return
        }

        if (!::ftEngine.isInitialized) {
            return
        }

        try {
            // 防止rgbNv21在用 clone一份出来
            val rgbNv21Clone = rgbNv21?.clone() ?: return
            val irNv21Clone = irNv21?.clone()

            val faceInfoList = ftEngine.onPreviewFrame(rgbNv21Clone, rgbWidth, rgbHeight)
            // Posted even when no face is found, so the listener gets an empty list and can clear
            // its boxes.
            handler.post {
                faceRecognizeListener?.onDetectFaces(
                    faceInfoList?.map { it.rect } ?: emptyList(),
                    rgbWidth,
                    rgbHeight
                )
            }

            // Frames without faces return before lastHasFaceTime is updated.
            if (faceInfoList.isNullOrEmpty()) {
                return
            }
            lastHasFaceTime = System.currentTimeMillis()
            if (!isTempPass) {
                renderColor = FaceColor.NO_TEMP.color
                return
            }
            if (isPause) {
                renderColor = FaceColor.PAUSE.color
                return
            }

            // 不检测活体
            if (!ArcConfigManager.enableLiveness && !ArcConfigManager.enableIRLiveness) {
                renderColor = FaceColor.ALIVE.color
                if (frThreadQueue.remainingCapacity() > 0) {
                    OCMLogger.write("${System.currentTimeMillis()}: 不检测活体(百度+虹软)")
                    frExecutor?.execute(
                        FaceRecognizeRunnable(
                            faceInfoList.first(),
                            rgbNv21Clone
                        )
                    )
                }
                return
            }

            // 活体检测队列已满
            if (flThreadQueue.remainingCapacity() <= 0) {
                return
            }

            //加入任务队列
            flExecutor?.execute(
                PreviewDataDetectRunnable(
                    faceInfoList.first(),
                    rgbNv21Clone,
                    irNv21Clone,
                    ArcConfigManager.enableIRLiveness
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the liveness executor. In IR mode it needs an IR frame; without one the face is
     * marked not alive. The IR and RGB widths are read from the shared fields when the task runs,
     * not when it was queued.
     */
    class PreviewDataDetectRunnable(
        private val faceInfo: FaceInfo,
        private val rgbData: ByteArray,
        private val irData: ByteArray?,
        private val isIR: Boolean
    ) : Runnable {
        override fun run() {
            val isAlive = if (isIR) {
                irData?.let {
                    flEngine.livenessCheck(
                        faceInfo,
                        it,
                        irWidth,
                        irHeight,
                        true
                    )
                } ?: run {
                    renderColor = FaceColor.NO_ALIVE.color
                    return
                }
            } else {
                flEngine.livenessCheck(
                    faceInfo,
                    rgbData,
                    rgbWidth,
                    rgbHeight,
                    false
                )
            }

            // Only a live face goes on to recognition, and only if the recognition queue has room.
            renderColor = if (isAlive) FaceColor.ALIVE.color else FaceColor.NO_ALIVE.color

            // 活体识别通过
            if (isAlive) {
                if (frThreadQueue.remainingCapacity() > 0) {
                    frExecutor?.execute(FaceRecognizeRunnable(faceInfo, rgbData.clone()))
                }
            }
        }
    }

    /**
     * Runs on the one recognition thread. It returns early on pause, on throttling, or when no
     * listener is set. It then extracts the feature and finds the best match in the library. It
     * checks the score, loads the member from Realm, crops the face and posts the result.
     */
    class FaceRecognizeRunnable(val faceInfo: FaceInfo, val rgbData: ByteArray) : Runnable {
        override fun run() {
            // Only posts a warning; the run goes on without a network.
            if (!ApiConfig.isNetworkAvailable()) {
                handler.post {
                    faceRecognizeListener?.onDetectFail("网络不可用")
                }
            }
            // A run that finds isPause already set, for example one still in progress, only
            // repaints and exits.
            if (isPause) {
                renderColor = FaceColor.PAUSE.color
                return
            }
            isPause = true

            handler.post {
                faceRecognizeListener?.onDetecting()
            }


            val currentTimeMillis = System.currentTimeMillis()
            // For BAIDU or CUSTOM, runs closer than 2 s apart are dropped. For example,
            // lastRecTime 1000 ms ago gives 1000 < 2000, so isPause is cleared and the run
            // returns.
            if (faceSource != FaceSource.ARC && currentTimeMillis - lastRecTime < 2000) {
                isPause = false
                return
            }

            OCMLogger.write("${currentTimeMillis}: 开始识别")
            lastRecTime = currentTimeMillis

            if (faceSource != FaceSource.ARC) {
                otherRecognize(currentTimeMillis)
                OCMLogger.write("${currentTimeMillis}: 识别线程结束")
                return
            }

            if (faceRecognizeListener == null) {
                isPause = false
                return
            }

            // 获取人脸特征
            val startExtract = System.currentTimeMillis()
            OCMLogger.write("${currentTimeMillis}: 开始提取特征码对比")
            val faceFeature = FaceFeature()
            // The lock on the shared faceEngine keeps this extraction from overlapping other users
            // of the same engine instance.
            val code = frEngine.faceEngine.run {
                synchronized(frEngine.faceEngine) {
                    frEngine.faceEngine.extractFaceFeature(
                        rgbData,
                        rgbWidth,
                        rgbHeight,
                        FaceEngine.CP_PAF_NV21,
                        faceInfo,
                        faceFeature
                    )
                }
            }
            if (code != ErrorInfo.MOK) {
                OCMLogger.write("${currentTimeMillis}: 导出特征码失败 - $code")
                handler.post {
                    faceRecognizeListener?.onDetectFail("请调整您的位置，稍后重试")
                }
                return
            }
            Log.d(TAG, "导出特征码成功，耗时：${System.currentTimeMillis() - startExtract}")

            ArcFaceManager.getTopOfFaceLib(faceFeature) { compareResult ->
                try {
                    if (compareResult == null) {
                        OCMLogger.write("${currentTimeMillis}: 对比失败 - compareResult == null")
                        handler.post {
                            faceRecognizeListener?.onDetectFail("请调整您的位置，稍后重试")
                        }
                        return@getTopOfFaceLib
                    }
                    OCMLogger.write("搜索结果：${compareResult.userName}, 比分 ${compareResult.similar}")
                    // similar is scaled by 100 before the compare. For example, similar 0.78
                    // against score 80 gives 78 < 80, which gives a tip rather than a result.
                    if (compareResult.similar * 100 < ArcConfigManager.score) {
                        val message = "置信度低： ${compareResult.similar * 100}"
                        OCMLogger.write(message)
                        handler.post {
                            faceRecognizeListener?.onDetectTip(message)
                        }
                        return@getTopOfFaceLib
                    }
                    // The Realm opened here is closed on every branch that leaves after the
                    // lookup.
                    val realm = RealmManager.newRealm
                    val member = realm.where(ArcMemberModel::class.java)
                        .equalTo("card_no", compareResult.userName).findFirst()
                    if (member == null) {
                        realm.close()
                        OCMLogger.write(
                            "${currentTimeMillis}: 没有找到会员信息，卡号- ${compareResult.userName}"
                        )
                        handler.post {
                            faceRecognizeListener?.onDetectFail("未匹配到用户-${compareResult.userName}")
                        }
                        return@getTopOfFaceLib
                    }
                    // Crops the face rect out of the frame, using the device's rotation and
                    // mirroring.
                    val bitmap = BitmapUtils.rotateNV21ToBitmap(
                        rgbData, rgbWidth, rgbHeight,
                        DeviceManager.rotate(), DeviceManager.mirror(), faceInfo.rect
                    )
                    if (bitmap == null) {
                        realm.close()
                        OCMLogger.write(
                            "${currentTimeMillis}: 切人脸失败，卡号- $${compareResult.userName}"
                        )
                        handler.post {
                            faceRecognizeListener?.onDetectFail("切人脸失败")
                        }
                        return@getTopOfFaceLib
                    }
                    awsHelper?.saveTmpFace(bitmap)

                    // While the switch file exists, the live feature and the matched feature are
                    // written to the two temp files. Otherwise any leftover temp files are
                    // deleted.
                    if (ArcFaceManager.registerLogSwitchFile.exists()) { //保存临时库特征码
                        FileOutputStream(awsHelper?.tmpFeatureFile).use { fileOutputStream ->
                            fileOutputStream.write(faceFeature.featureData)
                        }

                        FileOutputStream(awsHelper?.tmpFeatureFile2).use { fileOutputStream2 ->
                            fileOutputStream2.write(compareResult.faceFeature.featureData)
                        }
                    } else {
                        val tmpFile = awsHelper?.tmpFeatureFile
                        if (awsHelper != null && tmpFile != null && tmpFile.exists()) {
                            awsHelper?.tmpFeatureFile?.delete()
                            awsHelper?.tmpFeatureFile2?.delete()
                        }
                    }

                    // The copy is taken before the realm is closed, because the listener gets the
                    // member later on the handler thread.
                    val memberCopy = member.copy()
                    realm.close()
                    handler.post {
                        faceRecognizeListener?.onRecognizeResult(memberCopy, compareResult, bitmap)
                    }
                    OCMLogger.write(
                        "${currentTimeMillis}: 识别线程结束, 耗时${System.currentTimeMillis() - currentTimeMillis}"
                    )
                } catch (e: Throwable) {
                    e.printStackTrace()
                    OCMLogger.write(
                        "${currentTimeMillis}: 识别线程结束, ${e.message} 耗时${System.currentTimeMillis() - currentTimeMillis}"
                    )
                    handler.post {
                        faceRecognizeListener?.onDetectFail("对比失败, ${e.message}")
                    }
                }
            }
        }// end run

        /**
         * Crops the face and encodes it as Base64 for BAIDU or CUSTOM. If the crop fails, the
         * method returns and nothing is reported. The file name is built from the device's MAC
         * address and the run time.
         */
        private fun otherRecognize(currentTimeMillis: Long) {
            val bitmap = BitmapUtils.rotateNV21ToBitmap(
                rgbData, rgbWidth, rgbHeight,
                DeviceManager.rotate(), DeviceManager.mirror(), faceInfo.rect
            ) ?: return
            val base64 = Base64Util.bitmapToBase64(bitmap)
            val fileName = "${ApiConfig.macAddr}-${currentTimeMillis}.jpg"
            when (faceSource) {
                FaceSource.BAIDU -> {
                    OCMLogger.write("${currentTimeMillis}: 百度人脸识别")
                    BaiduFaceApi.search(
                        base64,
                        fileName
                    ) { result ->
                        result.exceptionOrNull()?.let {
                            handler.post {
                                faceRecognizeListener?.onDetectFail(it.message ?: it.toString())
                            }
                            OCMLogger.write(
                                "${currentTimeMillis}：百度人脸识别失败： ${
                                    it.message ?: it.toString()
                                }"
                            )
                            bitmap.recycle()
                        }
                        // Only the first user in the list counts; an empty list reports that no
                        // member was found.
                        if (result.isSuccess) {
                            val user = result.getOrThrow().user_list.firstOrNull()
                            if (user == null) {
                                handler.post {
                                    faceRecognizeListener?.onDetectFail("没有会员")
                                }
                                return@search
                            }
                            OCMLogger.write(
                                "${currentTimeMillis}：比对结果: ${user.score}, ${user.user_id}"
                            )
                            // The Baidu score is compared with score on the same 0–100 scale, then
                            // divided by 100 for CompareResult. For example, 85 becomes 0.85.
                            if (user.score < ArcConfigManager.score) { //低置信度处理
                                lowScore(user.score.toFloat())
                                return@search
                            }

                            awsHelper?.saveTmpFace(bitmap)

                            handler.post {
                                faceRecognizeListener?.onRecognizeResult(
                                    ArcMemberModel().apply { card_no = user.user_id },
                                    CompareResult(user.user_id, user.score.toFloat() / 100),
                                    bitmap
                                )
                            }
                        }
                    }
                }

                FaceSource.CUSTOM -> {
                    OCMLogger.write("${currentTimeMillis}: 自定义识别")
                    handler.post {
                        faceRecognizeListener?.customRecognize(
                            rgbData, rgbWidth, rgbHeight, bitmap, base64
                        )
                    }
                }

                else -> {}
            }
        }

        /**
         * A call can bump lowScoreCount twice. From 0: the check 0==2 fails and the count is 1,
         * then 1>3 fails and the count is 2, so a tip is posted. Next call: 2==2 holds, the count
         * is 3, and "adjust position" is posted. Next: 3==2 fails and the count is 4, then 4>3
         * holds, the count resets to 0, and "no match" is posted.
         */
        fun lowScore(score: Float) { //低置信度处理
            val message = "置信度低： $score"
            OCMLogger.write(message)
            if (lowScoreCount++ == 2) {
                handler.post {
                    faceRecognizeListener?.onDetectFail("请调整您的位置，稍后重试")
                }
            } else if (lowScoreCount++ > 3) {
                lowScoreCount = 0
                handler.post {
                    faceRecognizeListener?.onDetectFail("未匹配到用户")
                }
            } else {
                handler.post {
                    faceRecognizeListener?.onDetectTip(message)
                }
            }
        }

    }

    /**
     * Copies the list while holding its lock, so callers get a snapshot apart from the tracker's
     * own list.
     */
    fun getFaceInfoList(): List<FaceInfo> {
        return if (::ftEngine.isInitialized) {
            synchronized(ftEngine.faceInfoList) { ArrayList(ftEngine.faceInfoList) }
        } else emptyList()
    }

    /**
     * Picks the matcher: the local Arc library, the Baidu search, or the listener's
     * customRecognize.
     */
    enum class FaceSource {
        ARC,
        BAIDU,
        CUSTOM
    }

    /**
     * Every method has an empty default, so listeners override only what they need; all calls
     * arrive through handler.
     */
    interface FaceRecognizeListener {
        // 人脸采集回调

        fun onDetecting() {}

        fun onDetectFaces(rects: List<Rect>, width: Int, height: Int) {}

        fun onDetectFail(msg: String) {}

        fun onDetectTip(msg: String) {}

        fun onRecognizeResult(member: ArcMemberModel, compareResult: CompareResult, bitmap: Bitmap) {}

        fun customRecognize(
            data: ByteArray,
            width: Int,
            height: Int,
            bitmap: Bitmap,
            imgBase64: String
        ) {
        }
    }

    /**
     * The colors that renderColor can hold, one for each recognition state.
     */
    private enum class FaceColor(val color: Int) {
        NO_ALIVE(Color.parseColor("#ff3333")), // 非活体为红色
        ALIVE(Color.parseColor("#09c1fd")), // 活体为天蓝色
        PAUSE(Color.parseColor("#537eff")), // 识别中为蓝色
        NO_TEMP(Color.parseColor("#eebb00")) // 未通过测温为黄色
    }

    private const val activeKey = "ArcFaceHelper_activeKey"

    /**
     * Sets both the bound of the liveness queue and the most threads the liveness pool may use.
     */
    private const val queueSize = 5
    private val flThreadQueue = LinkedBlockingQueue<Runnable>(queueSize)
    /**
     * One slot, so at most one recognition waits behind the one that is running.
     */
    private val frThreadQueue = LinkedBlockingQueue<Runnable>(1)

    // 虹软
    private const val APP_ID = "YOUR_ARCSOFT_APP_ID"
    private const val SDK_KEY = "YOUR_ARCSOFT_SDK_KEY"

}
