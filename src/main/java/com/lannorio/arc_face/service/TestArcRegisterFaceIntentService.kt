/*
 * Registers face images found in an external-storage folder by splitting the files between two
 * service instances and then across a fixed pool of worker threads. onCreate activates the SDK
 * through ArcFaceHelper, builds the pool and starts the second service. onHandleIntent lists the
 * folder, takes the half chosen by serviceIndex, cuts it into maxEngine chunks and submits one
 * RegisterRunnable per chunk. Each runnable owns a FaceEngine; for each file it decodes the image
 * to BGR24, detects faces and extracts a feature for the first face, logging timings and failures.
 */
package com.lannorio.arc_face.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Process
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.arcsoft.imageutil.ArcSoftImageFormat
import com.arcsoft.imageutil.ArcSoftImageUtil
import com.arcsoft.imageutil.ArcSoftImageUtilError
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.engine.BaseFaceEngine
import com.lannorio.arc_face.model.FaceRegisterInfo
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.ExecutorService

open class TestArcRegisterFaceIntentService : IntentService {
    /**
     * Open so the subclass can log under its own name.
     */
    open val TAG = TestArcRegisterFaceIntentService::class.java.simpleName

    constructor() : super("TestArcRegisterFaceIntentService") {}
    constructor(s: String) : super(s) {}

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, TestArcRegisterFaceIntentService::class.java))
        }
    }

    /**
     * 注册使用的引擎（线程）数
     */
    private val maxEngine = 5
    /**
     * Selects which half of the image list this instance handles: 0 here, 1 in the subclass.
     */
    open var serviceIndex = 0

    /**
     * Set once onHandleIntent starts work, so later intents delivered to the same instance return
     * without resubmitting.
     */
    private var isInRegister = false

    private var faceRegisterExecutor: ExecutorService? = null

    private val faceRegisterThreadQueue: LinkedBlockingQueue<Runnable> =
        LinkedBlockingQueue<Runnable>(1000)

    override fun onCreate() {
        super.onCreate()
        val context = this@TestArcRegisterFaceIntentService
        Log.e(TAG, "onCreate: ")
        // 激活SDK
        ArcFaceHelper.active(context, object : BaseFaceEngine.ResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "激活成功")
            }

            override fun onFail(msg: String) {
                Log.e(TAG, "激活失败: $msg")
            }
        })
        // Fixed pool of maxEngine threads with no idle timeout; if the 1000-slot queue ever fills,
        // CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
        faceRegisterExecutor = ThreadPoolExecutor(
            maxEngine,
            maxEngine,
            0L,
            TimeUnit.MILLISECONDS,
            faceRegisterThreadQueue,
            ThreadPoolExecutor.CallerRunsPolicy()
        )

        // The subclass inherits this onCreate, so service 2 also activates the SDK, builds its own
        // pool and calls start on itself.
        TestArcRegisterFaceIntentService2.start(context)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isInRegister) {
            Log.d(TAG, "正在处理，isInRegister")
            return super.onStartCommand(intent, flags, startId)
        } else {
            return super.onStartCommand(intent, flags, startId)
        }
    }

    class RegisterRunnable(
        private val context: Context,
        private val files: Array<File>,
        private val completed: () -> Unit
    ) : Runnable {

        /**
         * Log tag is the chunk's first file name, or a fixed fallback when the chunk is empty.
         */
        private val TAG = files.firstOrNull()?.name ?: "RegisterRunnable"

        override fun run() {
            // Each runnable creates and releases its own engine, so the pool's threads never share
            // one FaceEngine.
            val faceEngine = FaceEngine()
            try {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
                    // 初始化检测引擎
                    val code = faceEngine.init(
                        context,
                        DetectMode.ASF_DETECT_MODE_IMAGE,
                        DetectFaceOrientPriority.ASF_OP_0_ONLY,
                        16,
                        5,
                        5
                    )
                    // Throwing here skips the file loop and goes to the outer catch; the finally
                    // block still uninitialises the engine and calls completed.
                    if (code != ErrorInfo.MOK) {
                        throw Throwable("$TAG: 初始化失败 faceEngine $code")
                    }
                    Log.d(TAG, "register: 初始化引擎成功 - ${files.firstOrNull()}")

                    // The per-file try/catch below logs a bad image and moves on to the next file
                    // instead of ending the whole chunk.
                    files.forEach inner@{
                        val startTime1 = System.currentTimeMillis()

                        val consumeTag = "$startTime1" + "_" + it.name

                        try {
                            // A missing file is skipped without a log entry.
                            if (it.exists()) {
                                val bitmap = BitmapFactory.decodeFile(it.absolutePath)
                                if (bitmap == null) {
                                    Log.d(TAG, "bitmap decodeFile 失败, ${it.absolutePath}")
                                } else {

                                    // 图片转为 BGR24 数据
                                    val bgrData = ArcSoftImageUtil.createImageData(
                                        bitmap.width,
                                        bitmap.height,
                                        ArcSoftImageFormat.BGR24
                                    )
                                    if (ArcSoftImageUtil.bitmapToImageData(bitmap, bgrData, ArcSoftImageFormat.BGR24) != ArcSoftImageUtilError.CODE_SUCCESS) {
                                        throw Throwable("$TAG：${it.name} 图片转化失败")
                                    }

                                    // Rejects widths not divisible by 4 and buffers of the wrong
                                    // size; a 640x480 image must give 640*480*3 = 921600 bytes.
                                    if (bgrData == null || bitmap.width % 4 != 0 || bgrData.size != bitmap.width * bitmap.height * 3) {
                                        throw Throwable("${it.name}: 图片转化失败 bgr24:  invalid params")
                                    }

                                    Log.d(
                                        TAG,
                                        "$consumeTag：人脸检测开始, 上一步耗时 ${System.currentTimeMillis() - startTime1}ms"
                                    )
                                    // 检测图像，提取人脸特征
                                    val startTime2 = System.currentTimeMillis()
                                    val faceInfoList = mutableListOf<FaceInfo>()
                                    // 513：BGR24 图像格式
                                    val detectResult = faceEngine.detectFaces(
                                        bgrData,
                                        bitmap.width,
                                        bitmap.height,
                                        FaceEngine.CP_PAF_BGR24,
                                        faceInfoList
                                    )
                                    // An image with no detected face counts as a failure, just
                                    // like a non-OK result code.
                                    if (detectResult != ErrorInfo.MOK || faceInfoList.isEmpty()) {
                                        throw Throwable("$consumeTag: 人脸检测失败-$detectResult, ${it.name}")
                                    }
                                    Log.d(
                                        TAG,
                                        "$consumeTag: 特征码开始, 上一步耗时 ${System.currentTimeMillis() - startTime2}ms"
                                    )

                                    val startTime3 = System.currentTimeMillis()
                                    // Only the first detected face is used, even when several are
                                    // found.
                                    val faceInfo = faceInfoList.first()
                                    val faceFeature = FaceFeature()
                                    val extractResult = faceEngine.extractFaceFeature(
                                        bgrData,
                                        bitmap.width,
                                        bitmap.height,
                                        FaceEngine.CP_PAF_BGR24,
                                        faceInfo,
                                        faceFeature
                                    )
                                    if (extractResult != ErrorInfo.MOK) {
                                        throw Throwable("$consumeTag: 人脸检测失败-$extractResult, ${it.name}")
                                    }

                                    bitmap.recycle()

                                    Log.d(
                                        TAG,
                                        "$consumeTag：特征码成功， 耗时 ${System.currentTimeMillis() - startTime3}ms"
                                    )
                                }
                            }
                        } catch (e: Throwable) {
                            val msg = "人脸注册流程异常，${e.message}"
                            e.printStackTrace()
                            Log.d(TAG, msg)
                        }
                    }
                } catch (e: Throwable) {
                    OCMLogger.write("人脸注册线程异常，${e.message}")
                    e.printStackTrace()
                }
            } finally {
                // Runs even when init or the loop threw, so the engine is released and completed
                // is called once per runnable.
                try {
                    faceEngine.unInit()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                completed()
            }
        }
    }

    class ExtractEvent(val faceRegisterInfo: FaceRegisterInfo? = null)

    class ExeFailEvent()
    /**
     * Runs on the IntentService worker thread and returns right after submitting; the registration
     * work itself runs on the pool threads.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (isInRegister) {
            Log.d(TAG, "正在处理，isInRegister")
            return
        } else {
            isInRegister = true
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
        /**
         * If the folder is created here, listFiles returns an empty array and every chunk below is
         * empty.
         */
        val faceImgs = File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "ocm_arc_face" + File.separator + "imgs")
        if (!faceImgs.exists()) faceImgs.mkdirs()


        // 注册图片
        Log.d(TAG, "onHandleIntent: 准备注册人脸")
        val files = faceImgs.listFiles()
        /**
         * listFiles returns null when the path is not a readable directory; registration then
         * stops here.
         */
        if (files == null) return
        /**
         * Each service takes a half selected by serviceIndex: index 0 gets [0, half), index 1 gets
         * [half, files.size). With 5 files, index 0 gets 0..1 and index 1 gets 2..4.
         */
        val halfLength = files.size / 2

        /**
         * With one file, halfLength is 0, so index 0 gets an empty range and index 1 gets the
         * single file.
         */
        val register = files.copyOfRange(
            serviceIndex * halfLength,
            if (serviceIndex == 1) files.size else (serviceIndex + 1) * halfLength
        )
        var count = 0
        /**
         * Chunk size is the floor of register.size / maxEngine; the last chunk takes the
         * remainder. With 12 files, length is 2 and the chunks are 0-2, 2-4, 4-6, 6-8 and 8-12.
         */
        val length = register.size / maxEngine
        repeat(maxEngine) {
            val startIndex = length * (it)
            // With fewer than 5 files, length is 0, so the first four chunks are empty and the
            // last chunk gets every file.
            val endIndex = if (it == maxEngine - 1) {
                register.size
            } else {
                length * (it + 1)
            }

            // An empty chunk still starts a runnable that initialises and releases an engine
            // without processing any file.
            faceRegisterExecutor?.execute(
                RegisterRunnable(
                    this@TestArcRegisterFaceIntentService,
                    register.copyOfRange(
                        startIndex,
                        endIndex
                    )
                ) { count++ }
            )
        }
    }

}
