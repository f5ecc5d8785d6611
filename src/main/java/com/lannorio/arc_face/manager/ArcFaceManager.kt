/*
 * Keeps an on-device face library in step with a server member list and searches it for the
 * closest match. Member and face rows live in Realm, while each face's feature data is a file in a
 * directory tree under the app files dir, named by its face_no. Searches read
 * faceRegisterInfoList, an in-memory list that initFaceList rebuilds from those files; code locks
 * the list itself before changing it. syncMember pulls a paged full list or an incremental list,
 * refreshFaceNum turns new members into face rows, and downloadDbUrl can fill the feature
 * directory from a server archive. Progress goes out as counters, EventBus events and broadcasts
 * to ArcDownloadFaceService, and boolean flags stop a second sync, upload or search from starting
 * while one runs.
 */
package com.lannorio.arc_face.manager

import android.content.Intent
import android.os.Environment
import android.util.Log

import com.arcsoft.face.FaceFeature
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.network.RobotApi
import com.lordefen.ocmlogger.OCMLogger
import com.lordefen.ocmlogger.ZipUtil
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.eventbus.FaceRegisterEvent
import com.lannorio.arc_face.model.CompareResult
import com.lannorio.arc_face.model.FaceRegisterInfo
import com.lannorio.arc_face.model.SyncIncrementModel
import com.lannorio.arc_face.model.SyncPagingModel
import com.lannorio.arc_face.network.MQTTApi
import com.lannorio.arc_face.realm.ArcFaceModel
import com.lannorio.arc_face.realm.ArcMemberModel
import com.lannorio.arc_face.realm.RealmManager
import com.lannorio.arc_face.service.BroadType

import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.concurrent.timer

import org.greenrobot.eventbus.EventBus

object ArcFaceManager {

    private const val TAG = "ArcFaceManager"
    const val IMG_SUFFIX = ".jpg"
    /**
     * Next page of the full sync. It advances on each page that is not the last and keeps its
     * value after the last page; refreshAll sets it back to 1.
     */
    private var page = 1
    /**
     * Search engines created lazily by compareFace: one for a list of up to 2000 faces, and up to
     * four when the list is larger. They are kept for reuse.
     */
    private val faceSearchHandlerList = mutableListOf<ArcFaceSearchHandler>()
    /**
     * Feature buffers loaded from featureDir. Every reader and writer of this file locks the list
     * itself before touching it.
     */
    internal val faceRegisterInfoList = mutableListOf<FaceRegisterInfo>()

    /**
     * Holds one feature file per registered face, named by face_no. initFaceList loads these files
     * and deleteFace removes them.
     */
    val featureDir: File
    val registerFailDir: File
    val downloadFailDir: File
    val downloadDir: File
    val downloadingDir: File
    val registeringDir: File
    /**
     * Marker file that is deleted after each successful sync response.
     */
    val connectionLost: File
    val registerLogSwitchFile: File
    /**
     * While this file exists, each search reloads the feature list first. The file is removed once
     * the download and register directories are empty.
     */
    val hasFeatureChangeFile: File
    private var ROOT_PATH = ""

    enum class FaceManagerEventType {
        FETCH_FACE_SUCCESS,
        FETCH_FACE_FAIL,
        FETCH_FACE_INCREMENT_SUCCESS,

        NET_DISCONNECT,
        NET_RECONNECT,
    }

    class FaceManagerEvent(val type: FaceManagerEventType) {

    }

    /**
     * Plain flags, not atomic, that turn away a second sync, upload or search while one is
     * running; each path that ends the work clears its flag.
     */
    internal var isInSync = false
    internal var isInUpload = false
    internal var isProcessing = false

    /**
     * Count of all face rows, set by refreshAllFaceSize. Compared with registered plus failed
     * faces to decide whether registration is complete.
     */
    var allFaceSize = 0L
        private set
    var failFaceSize = 0L
        private set

    /**
     * Three fixed threads with room for 10 queued tasks. With the default rejection policy, a
     * submit beyond that throws RejectedExecutionException.
     */
    private val threadPoolExecutor = ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS,
        LinkedBlockingQueue(10)
    )

    /**
     * When all 5 threads are busy and 100 tasks are queued, CallerRunsPolicy runs the task on the
     * submitting thread instead of rejecting it.
     */
    val searchThreadPoolExecutor = ThreadPoolExecutor(5, 5, 0, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(100), ThreadPoolExecutor.CallerRunsPolicy()
    )


    init {
        // Uses the app's private files dir when a context is still held, otherwise an ocm_arc_face
        // folder on external storage.
        ROOT_PATH = ApiConfig.weakContext?.get()?.filesDir?.absolutePath
            ?: (Environment.getExternalStorageDirectory().absolutePath + File.separator + "ocm_arc_face")

        val regFile = File(ROOT_PATH, "register")
        featureDir = File(regFile, "features").apply {
            mkdirs()
        }
        registerFailDir = File(regFile, "registerFail").apply {
            mkdirs()
        }
        downloadFailDir = File(regFile, "downloadFail").apply {
            mkdirs()
        }
        downloadDir = File(regFile, "imgs").apply {
            mkdirs()
        }
        downloadingDir = File(regFile, "downloading").apply {
            mkdirs()
        }
        registeringDir = File(regFile, "registering").apply {
            mkdirs()
        }
        // These three are plain marker files inside the register dir, so they are not created
        // here.
        connectionLost = File(regFile, "connectionLost")
        registerLogSwitchFile = File(regFile, "registerLogSwitch")
        hasFeatureChangeFile = File(regFile, "hasFeatureChange")

        // Files left in the downloading and registering dirs by an earlier run are removed on a
        // background thread, so they do not count as pending work.
        object : Thread() {
            override fun run() {
                listOf(downloadingDir, registeringDir).forEach {
                    if (it.exists() && it.isDirectory) {
                        it.listFiles()?.forEach { f ->
                            f.delete()
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Each of these counters is the number of files in one directory, and is 0 when the directory
     * cannot be listed.
     */
    fun getDownloadCount() = downloadDir.listFiles()?.size ?: 0
    fun getDownloadingCount() = downloadingDir.listFiles()?.size ?: 0
    fun getRegisteringCount() = registeringDir.listFiles()?.size ?: 0
    fun getRegisterFaceCount() = featureDir.listFiles()?.size ?: 0

    /**
     * Counts failures as Realm faces with registerSuccess false and downloadStatus 2 or 4, plus
     * every file in the two fail directories. Also stores the total in failFaceSize.
     */
    fun getFailFaceCount(): Long {
        failFaceSize = RealmManager.realm.where(ArcFaceModel::class.java)
            .equalTo("registerSuccess", false)
            .`in`("downloadStatus", arrayOf(2, 4))
            .count()
        failFaceSize += (downloadFailDir.listFiles()?.size ?: 0)
        failFaceSize += (registerFailDir.listFiles()?.size ?: 0)
        return failFaceSize
    }

    /**
     * Removes every face row for a card, together with its feature file, its in-memory entry and
     * any pending download or register file of the same name.
     */
    fun deleteFace(cardNo: String) {
        val realm = RealmManager.newRealm
        try {
            realm.executeTransaction {
                val result = it.where(ArcFaceModel::class.java)
                    .equalTo("card_no", cardNo)
                    .findAll()
                // The list lock is taken inside the Realm transaction, so a concurrent
                // initFaceList cannot reload the list halfway through the removal.
                synchronized(faceRegisterInfoList) {
                    result.forEach { item ->
                        try {
                            // A failure on one face is logged and skipped, so the remaining faces
                            // and the row deletion still go ahead.
                            File(featureDir, item.face_no).delete()
                            faceRegisterInfoList.find { fi -> fi.name == item.face_no }?.let {
                                faceRegisterInfoList.remove(it)
                            }
                            downloadingDir.listFiles()?.forEach { dl ->
                                if (dl.name == item.face_no) {
                                    dl.delete()
                                }
                            }
                            registeringDir.listFiles()?.forEach { dl ->
                                if (dl.name == item.face_no) {
                                    dl.delete()
                                }
                            }
                            OCMLogger.write("移除人脸 ${item.face_no} 成功")
                        } catch (e: Throwable) {
                            OCMLogger.write("移除人脸 ${item.face_no} 异常, ${item.face}, ${e.message}")
                            e.printStackTrace()
                        }
                    }
                    // Rows are deleted after the loop, because the loop still reads their face_no
                    // values.
                    result.deleteAllFromRealm()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Runs even when the transaction throws, because that exception is caught above.
        realm.close()
    }

    /**
     * On a background thread, marks as registered every unregistered face row whose feature file
     * exists, then empties the three pending directories and calls completed on that thread.
     */
    fun checkRegister(completed: (()->Unit)? = null) {
        object : Thread() {
            override fun run() {
                val realm = RealmManager.newRealm
                realm.executeTransaction { rl ->
                    featureDir.listFiles()?.forEach { fl ->
                        var data = rl.where(ArcFaceModel::class.java)
                            .equalTo("registerSuccess", false)
                            .equalTo("face_no", fl.name)
                            .findFirst()
                        // A feature file with no matching unregistered row is left as it is.
                        if (data == null) {
                            return@forEach
                        }
                        data.registerSuccess = true
                        rl.copyToRealmOrUpdate(data)
                    }
                }
                realm.close()
                downloadingDir.listFiles()?.forEach { it.delete() }
                registeringDir.listFiles()?.forEach { it.delete() }
                downloadDir.listFiles()?.forEach { it.delete() }
                completed?.invoke()
            }
        }.start()
    }

    /**
     * Wipes all face and member rows, the in-memory list and the contents of all six work
     * directories, holding the list lock so no search reads a half-cleared list.
     */
    fun clearAllFaces(completed: (()->Unit)? = null) {
        object : Thread() {
            override fun run() {
                synchronized(faceRegisterInfoList) {
                    val realm = RealmManager.newRealm
                    realm.executeTransaction { rl ->
                        val items = rl.where(ArcFaceModel::class.java).findAll()
                        items.deleteAllFromRealm()
                        val members = rl.where(ArcMemberModel::class.java).findAll()
                        members.deleteAllFromRealm()
                    }
                    faceRegisterInfoList.clear()
                    listOf(
                        featureDir, downloadingDir,
                        downloadDir, registeringDir,
                        registerFailDir, downloadFailDir
                    ).forEach {
                        if (it.exists() && it.isDirectory) {
                            it.listFiles()?.forEach { item ->
                                item.delete()
                            }
                        }
                    }
                }
                // Called outside the lock, on the background thread.
                completed?.invoke()
            }
        }.start()
    }

    /**
     * Runs an incremental sync when syncNo is 0 or more, otherwise a full sync page by page.
     * completed receives success or the network error; the isInSync guard returns without calling
     * it.
     */
    fun syncMember(completed: ((Result<Any?>) -> Unit)? = null) {
        if (isInSync) {
            return
        }
        isInSync = true
        ArcConfigManager.syncNo.let {
            if (it >= 0) {
                // Incremental path: each item carries an opt_type that tells whether to replace or
                // delete the member for its card.
                MQTTApi.syncIncrement(it) { result ->
                    if (result.isSuccess) {
                        val model = result.getOrNull() as SyncIncrementModel
                        val realm = RealmManager.newRealm
                        model.list.forEach { item ->
                            when (item.opt_type) {
                                // Types 1 and 2 drop the card's old faces and upsert the item. Its
                                // faces are rebuilt later by refreshFaceNum.
                                1, 2 -> {
                                    deleteFace(item.card_no)
                                    realm.executeTransaction { rl ->
                                        rl.copyToRealmOrUpdate(item)
                                    }
                                }
                                // Type 3 drops the card's faces and its member row.
                                3 -> {
                                    deleteFace(item.card_no)
                                    realm.executeTransaction { rl ->
                                        rl.where(ArcMemberModel::class.java)
                                            .equalTo("card_no", item.card_no)
                                            .findFirst()?.deleteFromRealm()
                                    }
                                }
                            }
                        }
                        // An empty increment only broadcasts that the incremental sync is done; no
                        // counts are refreshed.
                        if (model.list.isNotEmpty()) {
                            refreshFaceNum()
                            EventBus.getDefault().post(FaceManagerEvent(FaceManagerEventType.FETCH_FACE_INCREMENT_SUCCESS))
                        }
                        else {
                            ApiConfig.weakContext?.get()?.let { ctx ->
                                val intent = Intent("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                                intent.putExtra("typeParam", BroadType.SYNC_INCREMENT_DONE_ACTION.typeValue)
                                ctx.sendBroadcast(intent)
                            }
                        }
                        realm.close()
                        System.gc()
                        connectionLost.delete()
                        isInSync = false
                        completed?.invoke(Result.success(null))
                        // Saved after completed has run. A sync_no that does not parse as an Int
                        // leaves syncNo unchanged.
                        ArcConfigManager.syncNo = model.sync_no.toIntOrNull() ?: return@syncIncrement
                    }
                    result.exceptionOrNull()?.also { error ->
                        isInSync = false
                        completed?.invoke(Result.failure<Any?>(error))
                    }
                }
            } else {
                // Full path: every page is upserted as it arrives, then the page count decides
                // whether to stop or fetch again.
                MQTTApi.syncAll(page) { result ->
                    if (result.isSuccess) {
                        val model = result.getOrNull() as SyncPagingModel
                        connectionLost.delete()
                        val realm = RealmManager.newRealm
                        realm.executeTransaction { rl ->
                            rl.copyToRealmOrUpdate(model.list)
                        }
                        realm.close()

                        // Example with total_page 3: pages 1 and 2 take the else branch and
                        // recurse, and page 3 finishes. total_page 0 with an empty list means the
                        // server has no members.
                        if (model.total_page <= page) {
                            if (model.total_page == 0 && model.list.isEmpty()) {
                                ApiConfig.weakContext?.get()?.let { ctx ->
                                    val intent = Intent("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                                    intent.putExtra("typeParam", BroadType.SYNC_EMPTY_DONE_ACTION.typeValue)
                                    ctx.sendBroadcast(intent)
                                }
                                isInSync = false
                                completed?.invoke(Result.success(null))
                            } else {
                                refreshFaceNum()
                                // Saving sync_no here makes the next syncMember call take the
                                // incremental path.
                                ArcConfigManager.syncNo = model.sync_no
                                isInSync = false
                                EventBus.getDefault().post(FaceManagerEvent(FaceManagerEventType.FETCH_FACE_SUCCESS))
                                completed?.invoke(Result.success(null))
                            }
                            return@syncAll
                        } else {
                            // isInSync is cleared first so that the recursive call passes its own
                            // guard.
                            page++
                            isInSync = false
                            syncMember(completed)
                        }
                    }
                    result.exceptionOrNull()?.also { error ->
                        error.printStackTrace()
                        isInSync = false
                        EventBus.getDefault().post(FaceManagerEvent(FaceManagerEventType.FETCH_FACE_FAIL))
                        completed?.invoke(Result.failure<Any?>(error))
                    }
                }
            }
        }
    }

    /**
     * Replaces the feature directory with the server archive for dbVersion, downloaded on the io
     * scheduler. Start, done and fail are broadcast, and on success syncNo becomes the version
     * number.
     */
    fun downloadDbUrl() {
        if (!featureDir.exists() && !featureDir.mkdirs()) {
            OCMLogger.write("can not create feature directory")
            return
        }

        ArcConfigManager.dbVersion.let { version ->
            if (version.isEmpty()) {
                OCMLogger.write("没有线上版本")
                return
            }
            ApiConfig.weakContext?.get()?.let { ctx ->
                val intent = Intent("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                intent.putExtra("typeParam", BroadType.DOWNLOAD_SERVER_START_ACTION.typeValue)
                ctx.sendBroadcast(intent)
            }

            RobotApi.download(ArcConfigManager.dbUrl, { result ->
                if (result.isSuccess) {
                    val resp = result.getOrNull()
                    Log.d("TAG", "downloadDbUrl: ")
                    // The zip is written into the register dir next to featureDir, named after the
                    // version.
                    val compressedFile = File(featureDir.parentFile, "${ArcConfigManager.dbVersion}.zip")
                    try {
                        // If the response has no body, the block is skipped and neither done nor
                        // fail is broadcast.
                        resp?.body()?.byteStream()?.use { st ->
                            FileOutputStream(compressedFile).use {
                                // The stream is copied in 4096-byte chunks until read returns -1.
                                val data = ByteArray(4096)
                                while (true) {
                                    val byteCount = st.read(data)
                                    if (-1 == byteCount) {
                                        break
                                    }
                                    it.write(data, 0, byteCount)
                                }
                                it.flush()
                            }
                            ZipUtil().run {
                                this.unzip(compressedFile.absolutePath, featureDir.absolutePath)
                            }
                            // A version that is not numeric makes syncNo 0, which still selects
                            // the incremental path.
                            ArcConfigManager.syncNo = ArcConfigManager.dbVersion.toIntOrNull() ?: 0
                            compressedFile.delete()
                            ApiConfig.weakContext?.get()?.let { ctx ->
                                val intent = Intent("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                                intent.putExtra("typeParam", BroadType.DOWNLOAD_SERVER_DONE_ACTION.typeValue)
                                ctx.sendBroadcast(intent)
                            }
                            ArcConfigManager.isDBDownloadDone = true
                        }
                    }
                    catch (e: Exception) {
                        ApiConfig.weakContext?.get()?.let { ctx ->
                            val intent = Intent("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                            intent.putExtra("typeParam", BroadType.DOWNLOAD_SERVER_FAIL_ACTION.typeValue)
                            ctx.sendBroadcast(intent)
                        }
                        e.printStackTrace()
                        OCMLogger.write("下载服务器特征码异常, $e")
                    }
                }
                // A failed request broadcasts the same fail type as a failure while writing or
                // unzipping.
                result.exceptionOrNull()?.also { error ->
                    ApiConfig.weakContext?.get()?.let { ctx ->
                        val intent = Intent("com.lordefen.smartrobot.service.ArcDownloadFaceService")
                        intent.putExtra("typeParam", BroadType.DOWNLOAD_SERVER_FAIL_ACTION.typeValue)
                        ctx.sendBroadcast(intent)
                    }
                    error.printStackTrace()
                }
            }, thread = Schedulers.io())
        }
    }

    /**
     * Forces a fresh full sync: syncNo -1 selects the paged path and page goes back to 1.
     */
    fun refreshAll() {
        // clearAllFaces runs on its own thread, so the Realm rows are also deleted here on the
        // caller's thread before syncing.
        clearAllFaces()
        val realm = RealmManager.newRealm
        realm.executeTransaction {
            it.where(ArcMemberModel::class.java).findAll().deleteAllFromRealm()
            it.where(ArcFaceModel::class.java).findAll().deleteAllFromRealm()
        }
        realm.close()
        ArcConfigManager.syncNo = -1
        page = 1
        syncMember()
    }

    /**
     * Turns each member not yet entered into a face row through toFace, marks it entered so later
     * calls skip it, then refreshes the counters and posts FaceRegisterEvent.
     */
    fun refreshFaceNum() {
        val realm = RealmManager.newRealm
        // Queried before the transaction. The loop below reads these results and updates them
        // inside it.
        val newMembers = realm.where(ArcMemberModel::class.java)
            .equalTo("is_enter", false).findAll()
        realm.executeTransaction {
            if (newMembers.isEmpty()) {
                return@executeTransaction
            }
            newMembers.forEach { member ->
                it.copyToRealmOrUpdate(member.toFace())
                member.is_enter = true
                it.copyToRealmOrUpdate(member)
            }
        }
        val faceCount = realm.where(ArcFaceModel::class.java).count()

        OCMLogger.write("人脸刷新完，数量: ${faceCount}")
        realm.close()
        refreshAllFaceSize()
    }


    //region 人脸识别
    fun getTopOfFaceLib(faceFeature: FaceFeature?, completed: ((CompareResult?)->Unit)?) {
        // Finds the best match for a feature among the loaded faces on threadPoolExecutor. A call
        // made while another search runs returns without calling completed; a null feature gets
        // null at once.
        if (isProcessing) {
            return
        }
        isProcessing = true
        if (faceFeature == null) {
            isProcessing = false
            completed?.invoke(null)
            return
        }
        threadPoolExecutor.execute {
            synchronized(faceRegisterInfoList) {
                // initFaceList starts its own thread and takes this same lock. The reload
                // therefore begins only after this block exits, and the comparison runs in its
                // callback.
                if (hasFeatureChangeFile.exists()) {
                    initFaceList {
                        compareFace(faceFeature, completed)
                    }
                    val count = getDownloadingCount() + getDownloadCount() + getRegisteringCount()
                    OCMLogger.write("待处理数: ${count}, 下载中: ${getDownloadingCount()}, 下载完成: ${getDownloadCount()}, 注册中: ${getRegisteringCount()},")
                    // The change marker is kept while downloads or registrations are pending, so
                    // each search reloads the list until that work drains.
                    if (count == 0) {
                        hasFeatureChangeFile.delete()
                    }
                }
                else {
                    compareFace(faceFeature, completed)
                }
            }
        }
    }

    /**
     * Compares against a snapshot of the list, either split across several engines or passed to
     * one. It hands completed the result with the highest similar value, or null on empty input,
     * engine failure or timeout.
     */
    private fun compareFace(faceFeature: FaceFeature, completed: ((CompareResult?)->Unit)?) {
        var isDone = false
        var timeOut: Timer? = null
        if (faceRegisterInfoList.size == 0) {
            isProcessing = false
            completed?.invoke(null)
            return
        }

        val faceList = faceRegisterInfoList.toList()
        if (faceList.size > 2000) {
            // Engines are created only when none exist. A failed initEngine simply leaves fewer
            // than four.
            if (faceSearchHandlerList.isEmpty()) {
                for (i in faceSearchHandlerList.size until 4) {
                    val item = ArcFaceSearchHandler()
                    if (item.initEngine()) {
                        faceSearchHandlerList.add(item)
                    }
                }
            }
            var count = 0
            val size = faceSearchHandlerList.size
            val result = mutableListOf<CompareResult>()
            // Example: 5003 faces and 4 engines give avg 1250 and slices starting at 0, 1250, 2500
            // and 3750, with the last slice ending at 5003.
            val avg = if (size == 0) 0 else faceList.size / size
            // Each handler searches its own slice; the last one also takes the remainder
            faceSearchHandlerList.forEachIndexed { index, item ->
                item.start(faceFeature, faceList.subList(index*avg, if (index == size-1) faceList.size else (index+1)*avg)) {
                    count++
                    it?.also {value ->
                        result.add(value)
                    }
                    // Once every engine has reported, the highest similar value wins. Starting
                    // from the first result, a later result replaces it only when strictly higher.
                    if (count == size) {
                        synchronized(result) {
                            if (result.size > 0) {
                                var value = result.firstOrNull()
                                result.forEach { item0 ->
                                    try {
                                        if ((value?.similar ?: 0f) < item0.similar) {
                                            value = item0
                                        }
                                    }
                                    catch (e: Throwable) {
                                        e.printStackTrace()
                                        OCMLogger.write("对比出现异常: ${e.message}")
                                    }
                                }
                                completed?.invoke(value)
                            }
                            else {
                                completed?.invoke(null)
                            }
                            isProcessing = false
                            isDone = true
                            timeOut?.cancel()
                        }
                    }
                }
            }
        }
        else {
            if (faceSearchHandlerList.isEmpty()) {
                val item = ArcFaceSearchHandler()
                if (!item.initEngine()) {
                    completed?.invoke(null)
                    isProcessing = false
                    isDone = true
                    return
                }
                faceSearchHandlerList.add(item)
            }

            faceSearchHandlerList.firstOrNull()?.start(faceFeature, faceList) {
                completed?.invoke(it)
                isProcessing = false
                isDone = true
                timeOut?.cancel()
            }
        }

        // Reached when no engine could start for a list of more than 2000 faces.
        if (faceSearchHandlerList.isEmpty()) {
            completed?.invoke(null)
            isProcessing = false
            return
        }

        // Example: one engine gives a 5000 ms limit, while four engines with 3000 faces give 3000
        // * 2 = 6000 ms.
        val delay = if (faceSearchHandlerList.size == 1) 5000L else faceList.size * 2L
        // The timer fires once, because it cancels itself on its first run. If the search is not
        // done by then, completed gets null and the search flag is cleared.
        timeOut = timer("", false, delay, delay) {
            if (!isDone) {
                OCMLogger.write("getTopOfFaceLib 对比超时")
                completed?.invoke(null)
                isProcessing = false
            }
            this.cancel()
            timeOut = null
        }
    }
    //endregion

    //region 人脸管理
    fun refreshAllFaceSize() {
        // Recomputes allFaceSize and failFaceSize and posts FaceRegisterEvent. The Realm part of
        // the fail count here counts downloadStatus 2 or 4 without the registerSuccess filter used
        // by getFailFaceCount.
        val realm = RealmManager.newRealm
        allFaceSize = realm.where(ArcFaceModel::class.java).count()
        failFaceSize = realm.where(ArcFaceModel::class.java)
            .`in`("downloadStatus", arrayOf(2, 4))
            .count()
        failFaceSize += (downloadFailDir.listFiles()?.size ?: 0)
        failFaceSize += (registerFailDir.listFiles()?.size ?: 0)

        OCMLogger.write("refreshAllFaceSize: allFace - ${allFaceSize}, face - ${featureDir.listFiles()?.size}, fail - ${failFaceSize}")
        realm.close()
        EventBus.getDefault().post(FaceRegisterEvent())
    }

    /**
     * Uploads the feature directory under a shop and MAC path, tagged with syncNo, then reports
     * the returned result over MQTT. completed receives syncNo and that result.
     */
    fun tryUploadFeature(completed: ((String, String) -> Unit)?) {
        // Runs only when every face is either registered or failed, no server dbVersion is set and
        // no upload is running.
        if (allFaceSize > getRegisterFaceCount() + failFaceSize) {
            return
        }
        if (ArcConfigManager.dbVersion.length > 0) {
            return
        }
        if (isInUpload) {
            return
        }
        isInUpload = true
        ArcFaceHelper.awsHelper?.also { aws ->
            aws.upload(featureDir, "face_feature/" + "${ApiConfig.requestParams["shop_id"] ?: "0"}/${ApiConfig.macAddr}", ArcConfigManager.syncNo.toString()) {
                it.onSuccess {result ->
                    OCMLogger.write("上传特征码成功, ${result}")
                    MQTTApi.appDbUpload(result, ArcConfigManager.syncNo.toString()) { r ->
                        r.onSuccess {
                            completed?.invoke(ArcConfigManager.syncNo.toString(), result)
                            isInUpload = false
                        }
                        r.onFailure {
                            isInUpload = false
                        }
                    }
                }
                it.onFailure { error ->
                    OCMLogger.write("特征码上传失败, ${error.message}")
                    isInUpload = false
                }
            }
        }
    }
    //endregion

    fun faceDisplayFormat(): String {
        // Example: allFaceSize 100, failFaceSize 5 and 98 feature files; 98 + 5 exceeds 100, so
        // count becomes 95 and the text ends in (95+5)/100.
        getFailFaceCount()
        var count = featureDir.listFiles()?.size?.toLong() ?: 0
        if (count + failFaceSize > allFaceSize)
            count = allFaceSize - failFaceSize
        var displayCount = if (failFaceSize > 0) "($count+$failFaceSize)" else count
        return "人脸:${if (count < 0) 0 else displayCount}/${allFaceSize}"
    }


    /**
     * Checked in order: no faces gives WAIT_INIT, everything accounted for gives INIT_DONE, and a
     * server version not yet downloaded gives WAIT_DOWNLOAD_SERVER.
     */
    val faceRegisterType: FaceRegisterType get() {
        if (allFaceSize > 0) {
            return when {
                allFaceSize <= failFaceSize + getRegisterFaceCount() -> FaceRegisterType.INIT_DONE
                ArcConfigManager.dbVersion.length > 0 && !ArcConfigManager.isDBDownloadDone -> FaceRegisterType.WAIT_DOWNLOAD_SERVER
                else -> FaceRegisterType.WAIT_REGISTER
            }
        }
        else {
            return FaceRegisterType.WAIT_INIT
        }
    }

    enum class FaceRegisterType {
        WAIT_INIT,
        WAIT_DOWNLOAD_SERVER,
        WAIT_REGISTER,
        INIT_DONE,
    }

    /**
     * Rebuilds faceRegisterInfoList from featureDir on a new thread. Only the ARC face source
     * loads anything; any other source calls completed at once.
     */
    fun initFaceList(completed: (() -> Unit)? = null) {
        if (ArcFaceHelper.faceSource != ArcFaceHelper.FaceSource.ARC) {
            completed?.invoke()
            return
        }
        object : Thread() {
            override fun run() {
                featureDir.also {
                    if (it.exists() && it.isDirectory) {
                        synchronized(faceRegisterInfoList) {
                            faceRegisterInfoList.clear()
                            val realm = RealmManager.newRealm
                            val faceCount = realm.where(ArcFaceModel::class.java).count()
                            OCMLogger.write("加载特征码人脸数量: $faceCount")
                            // The file name is the face_no used to find the face row. A feature
                            // file without a row is deleted and not loaded.
                            it.listFiles()?.forEachIndexed { i, item ->
                                try {
                                    var data = realm.where(ArcFaceModel::class.java)
                                        .equalTo("face_no", item.name)
                                        .findFirst()
                                    if (data == null) {
                                        OCMLogger.write("会员 ${item.name} 不存在, 删除 ${item.name}, $i")
                                        item.delete()
                                        return@forEachIndexed
                                    }
                                    item.inputStream().also { fin ->
                                        val buffer = ByteArray(1032)
                                        fin.read(buffer)
                                        fin.close()
                                        faceRegisterInfoList.add(FaceRegisterInfo(buffer, item.name))
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                            realm.close()
                        }
                        OCMLogger.write("特征码加载完成, 特征码数量 ${featureDir.listFiles()?.size}")
                        EventBus.getDefault().post(FaceRegisterEvent())
                        // Called outside the list lock, on the loader thread, and only when
                        // featureDir exists.
                        completed?.invoke()
                    }
                }
            }
        }.start()
    }
}
