/*
 * Downloads a face image for one record, aligns it with the ArcSoft image utility and saves it as
 * a JPEG named after the record's face_no. On failure, FaceDownloadRunnable counts another attempt
 * on the stored ArcFaceModel. It calls its completion callback whether it succeeds or fails. The
 * handler holds a bounded thread pool that unInit shuts down.
 */
package com.lannorio.arc_face.manager

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.arcsoft.imageutil.ArcSoftImageUtil
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.realm.ArcFaceModel
import com.lannorio.arc_face.realm.RealmManager
import com.lannorio.arc_face.service.ArcDownloadFaceService

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ArcFaceDownloadHandler {

    private val TAG = ArcFaceDownloadHandler::class.java.simpleName
    private var startTime = 0L
    private var isStop = false // 停止下载


    /**
     * Holds at most 1000 waiting tasks; beyond that the rejection policy below takes over.
     */
    private val faceDownloadThreadQueue = LinkedBlockingQueue<Runnable>(1000)

    /**
     * Ten fixed threads with no idle timeout; with CallerRunsPolicy a task submitted while the
     * queue is full runs on the submitting thread, blocking it until done.
     */
    private var faceDownloadExecutor: ExecutorService? = ThreadPoolExecutor(
        10, 10, 0,
        TimeUnit.MILLISECONDS, faceDownloadThreadQueue, ThreadPoolExecutor.CallerRunsPolicy()
    )

    /**
     * shutdownNow drops queued tasks and interrupts running ones, so the pool cannot be reused
     * after this call.
     */
    fun unInit() {
        try {
            isStop = true
            faceDownloadExecutor?.shutdownNow()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * 人脸下载
     */
    class FaceDownloadRunnable(private val faceModel: ArcFaceModel, private val dir: File, private val completed: () -> Unit) :
        Runnable {

        /**
         * Runs download, align, save in order; any exception in any step skips the rest and goes
         * to the failure bookkeeping.
         */
        override fun run() {
            try {
                // 0. 开始
                var spendTime = System.currentTimeMillis()
                // Start time plus face_no lets the start and end log lines of one download be
                // matched.
                val consumeTag = "${spendTime}_${faceModel.face_no}"
                ArcDownloadFaceService.log("${consumeTag}：人脸下载开始 ${faceModel.face_no}")
                // 1. 下载
                val url = URL(faceModel.face)
                val connection = url.openConnection()
                // Connect waits up to 10 s and each read up to 30 s before throwing into the catch
                // below.
                connection.connectTimeout = 10000
                connection.readTimeout = 30000
                connection.connect() //链接开始
                val stream: InputStream = connection.getInputStream()
                val bitmap = BitmapFactory.decodeStream(stream)
                stream.close()
                // 2. 对齐
                val downloadAlignBitmap = ArcSoftImageUtil.getAlignedBitmap(bitmap, true)
                // 3. 保存
                if (!dir.exists()) {
                    // Another task may create the directory at the same time, but mkdirs failing
                    // here raises an error only when the directory still does not exist.
                    if (!dir.mkdirs()) {
                        throw Throwable("${faceModel.face_no}: 图片保存失败 bgr24:  can not create download directory, ${faceModel.face}")
                    }
                }
                // The file has no extension; its name is exactly the face_no, so a later download
                // of the same face overwrites it.
                val downloadFile = File("${dir}${File.separator}${faceModel.face_no}")
                FileOutputStream(downloadFile).use { fileOutputStream ->
                    downloadAlignBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                }
                // spendTime switches from a start timestamp to the elapsed milliseconds.
                spendTime = System.currentTimeMillis() - spendTime
                ArcDownloadFaceService.log("${consumeTag}：人脸下载结束 ${faceModel.face_no}， 耗时 $spendTime")
                bitmap.recycle()
                downloadAlignBitmap.recycle()
            } catch (t: Throwable) {
                t.printStackTrace()
                OCMLogger.write("${faceModel.face_no}: 图片下载失败, ${faceModel.face}\n${t.message}")
                // 保存失败信息
                val realmMain = RealmManager.newRealm
                // Reloads the record by face_no inside a transaction; if none matches, nothing is
                // written.
                realmMain.executeTransaction {
                    val findFirst = it.where(ArcFaceModel::class.java).equalTo("face_no", faceModel.face_no).findFirst()
                    findFirst?.run {
                        this.downloadNum += 1
                        // Counts climb 0→1→2→3, so the third failed attempt is the first to mark
                        // downloadStatus as 2.
                        if (this.downloadNum > 2) {
                            this.downloadStatus = 2
                        }
                        it.copyToRealmOrUpdate(this)
                    }
                }
                realmMain.close()
            } finally {
                // Runs after success, after the failure bookkeeping, and even if that bookkeeping
                // throws.
                completed()
            }
        }
    }
}
