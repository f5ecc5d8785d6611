/*
 * Turns face images dropped into a directory into stored face feature files using one shared
 * ArcSoft FaceEngine. start queues a RegisterRunnable per file on a ten-thread pool. Each runnable
 * locks the engine for its whole run, so only one registration runs at a time. A run decodes the
 * image, converts it to BGR24, detects faces and extracts the first face's feature. It then writes
 * the feature under the feature directory and broadcasts success or failure. Every run ends by
 * deleting the source file and the registering marker, then broadcasting a file-over event.
 */
package com.lannorio.arc_face.manager

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.arcsoft.imageutil.ArcSoftImageFormat
import com.arcsoft.imageutil.ArcSoftImageUtil
import com.arcsoft.imageutil.ArcSoftImageUtilError
import com.pelvono.serverapi.data.ApiConfig
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.service.ArcDownloadFaceService
import com.lannorio.arc_face.service.BroadType

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ArcFaceRegisterHandler(private val dir:File, private val TAG:String = ArcFaceRegisterHandler::class.java.simpleName) {

    private var isStop = false // 停止注册
    private val faceEngine = FaceEngine()

    /**
     * The engine is set up only when a context is available; if there is none, or init fails (the
     * error is only printed), later detect calls run on an uninitialised engine.
     */
    init {
        // 初始化引擎
        ApiConfig.weakContext?.get()?.run {
            try {
                // Image mode with a fixed 0-degree orientation, since inputs are still files
                // rather than camera frames.
                val faceEngineCode = faceEngine.init(
                    this, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16, 5, 5
                )
                if (faceEngineCode != ErrorInfo.MOK) {
                    throw Throwable("$TAG: 初始化失败 faceEngine $faceEngineCode")
                }
                OCMLogger.write("$TAG-初始化引擎成功 - ${dir.name}")
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Call once when finished; afterwards the engine and pool are both unusable.
     */
    fun unInit() {
        try {
            isStop = true
            faceRegisterExecutor?.shutdownNow()
            // Waits for a running detect or extract, which holds the engine's lock.
            synchronized(faceEngine) {
                faceEngine.unInit()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Declared after init, but init never touches it, so initialisation order is harmless; when
     * 100 tasks are waiting, CallerRunsPolicy makes start run the registration on the caller's
     * thread.
     */
    private var faceRegisterExecutor: ExecutorService? = ThreadPoolExecutor(
        10, 10, 0,
        TimeUnit.MILLISECONDS, LinkedBlockingQueue(100), ThreadPoolExecutor.CallerRunsPolicy()
    )

    /**
     * Nothing is queued when no context is available, and the file is left in place.
     */
    fun start(file:File) {
        ApiConfig.weakContext?.get()?.run {
            faceRegisterExecutor?.execute(RegisterRunnable(this, faceEngine, file, TAG))
        }
    }

    /**
     * 人脸特征
     */
    class RegisterRunnable(
        private val context:Context, private val faceEngine: FaceEngine, private val file: File, private val  TAG:String
    ) :
        Runnable {

        override fun run() {
            // The lock serialises every detect and extract on the one engine, so the other pool
            // threads just wait here.
            synchronized(faceEngine) {
                // 0. 开始
                var spendTime = System.currentTimeMillis()
                val consumeTag = "${spendTime}_${file.name}"
                try {
                    // Returning still runs the finally block, so a missing file still produces the
                    // file-over broadcast and marker deletion.
                    if (!file.exists()) {
                        return
                    }
                    // 1. 转Bitmap
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    if (bitmap == null) {
                        throw Throwable("$TAG：bitmap decodeFile 失败, ${file.absolutePath}")
                    }
                    val width = bitmap.width
                    val height = bitmap.height
                    // 2. 转bgr24
                    val bgr24 = ArcSoftImageUtil.createImageData(width, height, ArcSoftImageFormat.BGR24)
                    val transformCode = ArcSoftImageUtil.bitmapToImageData(bitmap, bgr24, ArcSoftImageFormat.BGR24)
                    if (transformCode != ArcSoftImageUtilError.CODE_SUCCESS) {
                        throw Throwable("$TAG：${file.name} 图片转化失败")
                    }
                    // The engine needs a width divisible by 4 and exactly 3 bytes per pixel:
                    // 640×480 gives 921,600 bytes and passes, while a width of 642 fails (642 % 4
                    // = 2).
                    if (bgr24 == null || width % 4 != 0 || bgr24.size != width * height * 3) {
                        throw Throwable("${file.name}: 图片转化失败 bgr24:  invalid params")
                    }
                    spendTime = System.currentTimeMillis() - spendTime
                    ArcDownloadFaceService.log("${consumeTag}：人脸检测开始, 上一步耗时 ${spendTime}ms", TAG)
                    spendTime = System.currentTimeMillis()
                    // 3. detectFaces
                    val faceInfoList = ArrayList<FaceInfo>()
                    // Fills faceInfoList with every face found; an empty list counts as failure
                    // even when the return code is MOK.
                    val detectCode = faceEngine.detectFaces(
                        bgr24, width, height, FaceEngine.CP_PAF_BGR24,
                        faceInfoList
                    )
                    if (detectCode != ErrorInfo.MOK || faceInfoList.isEmpty()) {
                        throw Throwable("${consumeTag}: 人脸检测失败-$detectCode, ${file.name}")
                    }
                    spendTime = System.currentTimeMillis() - spendTime
                    ArcDownloadFaceService.log("$consumeTag: 特征码开始, 上一步耗时 ${spendTime}ms", TAG)
                    spendTime = System.currentTimeMillis()
                    // 4. extractFaceFeature
                    val faceFeature = FaceFeature()
                    // Only the first detected face is used, so with several people in the image
                    // the feature belongs to whichever face the engine lists first.
                    val extractCode = faceEngine.extractFaceFeature(
                        bgr24, width, height, FaceEngine.CP_PAF_BGR24,
                        faceInfoList.first(), faceFeature
                    )
                    if (extractCode != ErrorInfo.MOK) {
                        throw Throwable("${consumeTag}: 人脸检测失败-$extractCode, ${file.name}")
                    }
                    // 5. 保存特征
                    FileOutputStream("${ArcFaceManager.featureDir}${File.separator}${file.name}").apply {
                        // The feature file takes the image file's name, so each image maps to one
                        // feature file and a repeated name overwrites it.
                        write(faceFeature.featureData)
                        close()
                    }
                    ArcDownloadFaceService.log(
                        "${file.parent} $consumeTag：特征码成功， ${"耗时 ${System.currentTimeMillis() - spendTime}ms"}", TAG
                    )
                    // 6. 通知注册成功
                    val intent = Intent("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                    // A registration that reaches this point gets this success broadcast, followed
                    // by the file-over broadcast from finally.
                    intent.putExtra("typeParam", BroadType.REGISTER_SUCCESS_ACTION.typeValue)
                    context.sendBroadcast(intent)

                    // Marks that features changed; createNewFile returns false without error if
                    // the marker already exists.
                    ArcFaceManager.hasFeatureChangeFile.createNewFile()
                    bitmap.recycle()
                } catch (t: Throwable) {
                    val info = "人脸注册流程异常，${t.message}"
                    t.printStackTrace()
                    // 7. 保存失败图片并通知
                    val failFile = File(ArcFaceManager.registerFailDir, file.name)
                    // If the source file is gone, copyTo throws out of this handler, but finally
                    // still runs.
                    file.copyTo(failFile, true)
                    OCMLogger.write(info)
                    val intent = Intent("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                    intent.putExtra("typeParam", BroadType.REGISTER_FAIL_ACTION.typeValue)
                    context.sendBroadcast(intent)
                } finally {
                    //  移除
                    File(ArcFaceManager.registeringDir, file.name).delete()

                    // Sent on every path, after any success or failure broadcast, with the source
                    // path so receivers know which file is finished.
                    val intent = Intent("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
                    intent.putExtra("typeParam", BroadType.REGISTER_FILE_OVER_ACTION.typeValue)
                    intent.putExtra("typeValueParam", file.absolutePath)
                    context.sendBroadcast(intent)
                    // Deleted last, after the failure copy has been made from it.
                    file.delete()
                }
            }
        }
    }
}
