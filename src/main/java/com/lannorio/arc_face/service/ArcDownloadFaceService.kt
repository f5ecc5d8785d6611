/*
 * Reconciles face records in a Realm store against marker files in the ArcFaceManager directories,
 * then downloads pending face images on a thread pool and broadcasts progress. In one transaction,
 * onHandleIntent marks records that have a feature file as registered, updates records named by
 * register-fail and download-fail files, and rebroadcasts finished downloads. It then queries
 * unregistered records with downloadStatus 0 that are not yet downloaded or in taskList. For each
 * one it creates a marker in downloadingDir and submits a FaceDownloadRunnable, whose callback
 * lowers the counts under lockObject and notifies. onStartCommand, the submit loop, the callbacks
 * and the closing wait all share lockObject.
 */
package com.lannorio.arc_face.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.arcsoft.imageutil.ArcSoftImageUtil
import com.pelvono.serverapi.data.ApiConfig
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.realm.ArcFaceModel
import com.lannorio.arc_face.realm.RealmManager
import floatwindow.xishuang.float_lib.FloatLoger
import io.realm.Realm
import io.realm.RealmQuery
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ArcDownloadFaceService: IntentService("ArcDownloadFaceService") {

    companion object {
        private const val TAG= "ArcDownloadFaceService"

        const val broadCastTAG = "com.lordefen.smartrobot.service.ArcDownloadFaceService"

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, ArcDownloadFaceService::class.java)
            context.startService(intent)
        }

        @JvmStatic
        fun stop(context: Context) {
            val intent = Intent(context, ArcDownloadFaceService::class.java)
            context.stopService(intent)
        }

        /**
         * Writes to OCMLogger while registerLogSwitchFile exists, otherwise to logcat.
         */
        fun log(msg: String, tag: String = TAG) {
            if(ArcFaceManager.registerLogSwitchFile.exists()) {
                OCMLogger.write("$tag: $msg")
            }else{
                Log.d(tag, msg)
            }
        }
    }

    private var faceDownloadExecutor: ExecutorService? = null

    /**
     * True from the start of onHandleIntent until the pass finds nothing to download or every face
     * is counted; onStartCommand reads it to decide whether to wake the blocked worker thread.
     */
    internal var isHandler = false

    private val broadCast = Intent(broadCastTAG)

    internal val lockObject = Object()
    /**
     * Face numbers submitted in the previous pass; the next pass excludes them from its query,
     * then clears and refills the list.
     */
    private val taskList = arrayListOf<String>()

    override fun onCreate() {
        Log.e(TAG, "onCreate: ", )
        Realm.init(this)
        // One core thread and up to ten, with a queue of 1000; extra threads start only once the
        // queue is full, and CallerRunsPolicy then runs the task on the handler thread itself.
        faceDownloadExecutor = ThreadPoolExecutor(
            1,
            10,
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(1000),
            ThreadPoolExecutor.CallerRunsPolicy()
        )
        FloatLoger.ShowFloat = false
        FloatLoger.getInstance().startServer(this)
        super.onCreate()
    }

    /**
     * Runs on the main thread before the intent is queued; IntentService handles intents one at a
     * time on one worker, so while that worker sits in the closing wait, only this notifyAll lets
     * the next intent run.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(isHandler){
            log("onStartCommand 处理中")
        } else {
            log("onStartCommand 唤醒")
            synchronized(lockObject) {
                lockObject.notifyAll()
            }
        }
        return super.onStartCommand(intent, flags, startId)

    }

    override fun onHandleIntent(intent: Intent?) {
        isHandler = true
        val startTime = System.currentTimeMillis()
        log("onHandleIntent: 开始执行 $startTime")
        // The query is reassigned as notEqualTo filters are added for each downloaded file and
        // each taskList entry before findAll.
        var realm = RealmManager.newRealm
        var query: RealmQuery<ArcFaceModel> = realm
            .where(ArcFaceModel::class.java)
            .equalTo("registerSuccess", false)
            .equalTo("downloadStatus", 0)

        realm.executeTransaction {
            // For each file in featureDir, an unregistered record whose face_no equals the file
            // name, such as "A12", becomes registerSuccess = true.
            if(realm.where(ArcFaceModel::class.java)
                    .equalTo("registerSuccess", false)
                    .count()>0) {
                for (feature in ArcFaceManager.featureDir.listFiles() ?: arrayOf()) {
                    val model = realm.where(ArcFaceModel::class.java)
                        .equalTo("registerSuccess", false)
                        .equalTo("face_no", feature.name)
                        .findFirst() ?: continue
                    model.registerSuccess = true
                    realm.copyToRealmOrUpdate(model)
                }
            }

            //处理注册失败的模型
            for (file in ArcFaceManager.registerFailDir.listFiles() ?: arrayOf()) {
                // Subdirectories are deleted; a file with no matching record is skipped and left
                // in place.
                if(file.isDirectory) {
                    file.delete()
                    continue
                }
                val model = realm.where(ArcFaceModel::class.java)
                    .equalTo("face_no", file.name)
                    .findFirst() ?: continue
                model.downloadStatus = 4
                realm.copyToRealmOrUpdate(model)
                file.delete()
            }
            //处理多次下载失败的模型
            for (file in ArcFaceManager.downloadFailDir.listFiles() ?: arrayOf()) {
                if(file.isDirectory) {
                    file.delete()
                    continue;
                }
                val model = realm.where(ArcFaceModel::class.java)
                    .equalTo("face_no", file.name)
                    .findFirst() ?: continue
                // A record at downloadNum 0 goes to 1 and keeps its status; at 1 it goes to 2,
                // which is > 1, so downloadStatus becomes 2 and the record leaves the
                // downloadStatus-0 query.
                model.downloadNum += 1
                if (model.downloadNum > 1) {
                    model.downloadStatus = 2
                }
                realm.copyToRealmOrUpdate(model)
                file.delete()
            }

            val downloadingList = ArcFaceManager.downloadingDir.listFiles()?.map { it.name } ?: emptyList()

            // Every file already in downloadDir is excluded from the query, and those without a
            // downloading marker get DOWNLOAD_FILE_DONE_ACTION again; nothing is sent if
            // weakContext is null or cleared.
            for (file in ArcFaceManager.downloadDir.listFiles() ?: arrayOf()) {
                query = query.notEqualTo("face_no", file.name)
                if (!downloadingList.contains(file.name)) {
                    val broad = Intent(broadCastTAG)
                    broad.putExtra("typeParam", BroadType.DOWNLOAD_FILE_DONE_ACTION.typeValue)
                    broad.putExtra("typeValueParam", file.absolutePath)
                    ApiConfig.weakContext?.get()?.sendBroadcast(broad)
                }
            }
        }

        log("onHandleIntent: 检测耗时 ${System.currentTimeMillis() - startTime}ms")
        //在回收线程上下载的人脸
        for (fe in taskList) {
            query = query.notEqualTo("face_no", fe)
        }
        val results = query.findAll()
        // Returns without the closing wait, so the worker is free for the next intent.
        if (results.isEmpty()) {
            isHandler = false
            taskList.clear()
            realm.close()
            log("onHandleIntent while: 没有待下载人脸" )
            return
        }
        broadCast.putExtra("typeParam", BroadType.DOWNLOAD_START_ACTION.typeValue)
        sendBroadcast(broadCast)
        val faceSize = results.size
        var taskCount = 0
        var downCount = 0
        // Caps in-flight downloads: the tenth face raises taskCount to 10 and waits until a
        // callback lowers it to 9.
        val maxTask = 10
        taskList.clear()
        for (faceModel in results) {
            val faceFile = File(ArcFaceManager.downloadingDir, faceModel.face_no)
            if(faceFile.exists()){
                // A face that is already downloading counts as done here, so downCount can still
                // reach faceSize.
                synchronized(lockObject) {
                    // If every result already had a marker, the last one ends the pass here.
                    if (++downCount == faceSize) isHandler = false
                }
                continue
            }
            // The marker exists until the callback deletes it; while it exists, later passes skip
            // the face and do not rebroadcast its file.
            faceFile.createNewFile()
            taskList.add(faceModel.face_no)
            // The counts change under lockObject, and the wait repeats until a download has
            // finished, so a notify sent before the wait is not lost.
            synchronized(lockObject) {
                taskCount++
                while (taskCount >= maxTask) {
                    log("onHandleIntent: 等待人脸下载，taskCount=$taskCount, maxTask=$maxTask")
                    lockObject.wait()
                }
            }

            //添加到线程池
            faceDownloadExecutor?.execute(FaceDownloadRunnable(faceModel.copy(), ArcFaceManager.downloadDir, this){
                // Runs from the runnable's finally block, on a pool thread or the handler thread;
                // the decrement and the completion test happen together under the lock.
                val done = synchronized(lockObject) {
                    taskCount--
                    ++downCount == faceSize
                }

                //从下载中移除
                faceFile.delete()

                if(done) {
                    isHandler = false
                    log("onHandleIntent: 下载完成，downCount=$downCount, faceSize=$faceSize")
                }

                // notifyAll wakes either the submit loop waiting for a slot or the closing wait,
                // which returns on any notify.
                if (taskCount < maxTask) {
                    synchronized(lockObject) {
                        log("onHandleIntent: 完成一个下载，继续下载，taskCount=$taskCount, maxTask=$maxTask")
                        lockObject.notifyAll()
                    }
                }
            })

        }
        realm.close()
        log("onHandleIntent: 处理耗时 ${System.currentTimeMillis() - startTime}ms")
        // Holds the single worker thread after submitting, so queued intents wait until a download
        // finishes or onStartCommand notifies.
        synchronized(lockObject) {
            log("onHandleIntent: 等待人脸下载")
            lockObject.wait()
        }

    }

    /**
     * Fetches faceModel.face with a 10 s connect and 30 s read timeout, decodes and aligns the
     * bitmap, writes it as JPEG at quality 100 to dir/face_no, and broadcasts the file path.
     */
    class FaceDownloadRunnable(private val faceModel: ArcFaceModel, private val dir: File, private val context: Context, private val completed:()->Unit): Runnable {
        override fun run() {
            try {
                val startTime = System.currentTimeMillis()
                val logHeader = "${dir.name}_${startTime}_${faceModel.face_no}"
                log("$logHeader：人脸下载开始 ${faceModel.face_no}")
                val url = URL(faceModel.face)
                val httpConn = url.openConnection()
                httpConn.connectTimeout = 10000
                httpConn.readTimeout = 30000
                httpConn.connect()
                val inputStream = httpConn.getInputStream()
                val bitmap: Bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                val alignedBitmap = ArcSoftImageUtil.getAlignedBitmap(bitmap, true)
                // A directory that cannot be created throws into the catch, so the face is treated
                // as a failed download.
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw Throwable("${faceModel.face_no}: 图片保存失败 bgr24: "+" can not create download directory, ${dir.name}")
                    }
                }
                val targetFile = File(dir, faceModel.face_no)
                FileOutputStream(targetFile).use { fOut ->
                    alignedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                }
                log("$logHeader：人脸下载结束 ${faceModel.face_no}， 耗时 ${System.currentTimeMillis() - startTime}")
                bitmap.recycle()
                alignedBitmap.recycle()

                val broad = Intent(broadCastTAG)
                broad.putExtra("typeParam", BroadType.DOWNLOAD_FILE_DONE_ACTION.typeValue)
                broad.putExtra("typeValueParam", targetFile.absolutePath)
                context.sendBroadcast(broad)
            } catch (e: Throwable) {
                e.printStackTrace()
                OCMLogger.write("${faceModel.face_no}: 图片下载失败, ${faceModel.face}\n${e.message}")
                // A failure marker is written only when the network is up and the error is not a
                // socket timeout; offline failures and timeouts do not raise downloadNum, and the
                // next pass retries them.
                if(ApiConfig.isNetworkAvailable() && e !is SocketTimeoutException) {
                    File(ArcFaceManager.downloadFailDir, faceModel.face_no).createNewFile()
                }
            } finally {
                //只要结束了就可以下载下一任务
                completed()
                // Sent after every attempt, whether it succeeded or failed.
                val broad = Intent(broadCastTAG)
                broad.putExtra("typeParam", BroadType.DOWNLOAD_FILE_OVER_ACTION.typeValue)
                ApiConfig.weakContext?.get()?.sendBroadcast(broad)
            }
        }
    }

    class DownloadEvent {
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy: ", )
    }
}
