/*
 * Runs a one-to-many face search: a probe feature is compared against a list of registered faces,
 * and the caller gets the best-scoring entry or null. `initEngine` must succeed before `start` is
 * used. `start` stamps the shared `trackId` and `startTime`, then hands the comparison loop to
 * `ArcFaceManager`'s executor. Results are reported through the callback and a `SearchDone` event
 * on EventBus. `unInit` sets `isStop` so that running loops abort, then releases the engine.
 */
package com.lannorio.arc_face.manager

import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.pelvono.serverapi.data.ApiConfig
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.model.CompareResult
import com.lannorio.arc_face.model.FaceRegisterInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ArcFaceSearchHandler {

    private val TAG = this::class.java.simpleName

    /** 识别引擎 */
    private val faceEngine: FaceEngine = FaceEngine()

    /** 引擎初始化标志 */
    private var isInit = false

    private var trackId = ""
    private var startTime: Long = 0

    private var isStop = false

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * 初始化引擎
     * @return 初始化结果
     */
    fun initEngine(): Boolean {
        // Repeat calls return early and do not initialise the engine a second time.
        if (isInit) {
            return true
        }
        // If no context is available, this returns false and leaves `isInit` unset, so a later
        // call can retry.
        val context = ApiConfig.weakContext?.get() ?: return false
        val detectMode = DetectMode.ASF_DETECT_MODE_IMAGE
        val detectOrientPriority = DetectFaceOrientPriority.ASF_OP_0_ONLY
        val errorCode = faceEngine.init(
            context,
            detectMode,
            detectOrientPriority,
            16,
            5,
            FaceEngine.ASF_FACE_RECOGNITION
        )

        // On failure `isInit` stays false, so the next call retries the whole initialisation.
        if (errorCode != ErrorInfo.MOK) {
            OCMLogger.write("初始化失败: detectFaceEngine $errorCode, ${this::class.java.simpleName}")
            return false
        }

        Log.e(TAG, "初始化成功: detectFaceEngine ${this::class.java.simpleName}")

        isInit = true

        return true
    }

    class SearchDone(val trackId: String)

    class SearchSuccess(val result: CompareResult)

    /**
     * `isStop` is set first so any loop still comparing throws at its next entry instead of using
     * the engine after `unInit`. Any exception from unregistering or releasing is only printed.
     */
    fun unInit() {
        try {
            isStop = true
            EventBus.getDefault().unregister(this)
            faceEngine.unInit()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 开始人脸识别
     * @param faceFeature 人脸特征
     * @param faceList 人脸信息
     */
    fun start(
        faceFeature: FaceFeature,
        faceList: List<FaceRegisterInfo>,
        completed: ((CompareResult?) -> Unit)?
    ) {

        startTime = System.currentTimeMillis()
        // A `startTime` of 12345 and a first entry named "A" give "12345_A". For an empty list the
        // id is "12345_null".
        trackId = "${startTime}_${faceList.firstOrNull()?.name}"

        // `start` returns at once, and all comparison work happens on the executor thread.
        ArcFaceManager.searchThreadPoolExecutor.execute {

            var result: CompareResult? = null
            var resultIndex = -1

            try {

                // An empty list is thrown as an error and caught below, so the callback still runs
                // and receives null.
                if (faceList.isEmpty()) {
                    throw Throwable("人脸列表为空, ${this::class.java.simpleName}")
                }

                // Both holders are reused across iterations. Each pass swaps in new `featureData`,
                // and the compare call overwrites `faceSimilar`'s score.
                val alRegisterFaceFeature = FaceFeature()

                // The best score starts at 0 and must be strictly exceeded, so ties keep the
                // earliest index. For scores 0.6, 0.8, 0.8 the loop picks index 1.
                var similarScore = 0F
                val faceSimilar = FaceSimilar()
                for ((index, faceRegister) in faceList.withIndex()) {

                    // Once set by `unInit`, `isStop` is checked before each comparison and aborts
                    // the loop.
                    if (isStop) {
                        throw Throwable("已停止, ${this::class.java.simpleName}")
                    }

                    alRegisterFaceFeature.featureData = faceRegister.featureData

                    faceEngine.compareFaceFeature(faceFeature, alRegisterFaceFeature, faceSimilar)

                    if (faceSimilar.score > similarScore) {
                        // 记录相识比分的值
                        similarScore = faceSimilar.score
                        resultIndex = index
                    }
                }

                // No score above 0 means no match. The `finally` block still runs, so `SearchDone`
                // is posted and the callback gets null.
                if (resultIndex == -1) {
                    return@execute
                }

                // 对比结果
                result = CompareResult(faceList[resultIndex].cardNo, similarScore)
                // The matched entry's feature data is copied into the result alongside its card
                // number and score.
                result.faceFeature.featureData = faceList[resultIndex].featureData

                OCMLogger.write("$trackId 搜索结果：${faceList[resultIndex].name}, ${faceList[resultIndex].cardNo}， 比分 $similarScore")

            } catch (e: Throwable) {
                e.printStackTrace()
                OCMLogger.write("$trackId: 搜索失败 - ${e.message}")
            } finally {
                Log.d(TAG, "$trackId：搜索结束，耗时 ${System.currentTimeMillis() - startTime}ms")
                // The inner try keeps exceptions from subscribers or the callback from escaping
                // onto the executor thread. Note that the callback runs on that executor thread,
                // not on the main thread.
                try {
                    EventBus.getDefault().post(SearchDone(trackId))
                    completed?.invoke(result)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SearchSuccess) {

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: SearchDone) {
        if (trackId != event.trackId) {
            return
        }
    }
}
