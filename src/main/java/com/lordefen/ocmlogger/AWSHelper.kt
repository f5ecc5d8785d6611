/*
 * Saves camera face bitmaps and log images as JPEG files in an app storage folder and sends them,
 * along with zipped log folders, to S3 buckets through one TransferUtility built from Cognito
 * credentials. Face uploads take two steps. First, readyUpload or getFileName builds a timestamped
 * name and URL, and that name is stored. Then an upload call renames the temp file written by
 * saveTmpFace to that name and sends it, with each tilde in the name turned into a slash for the
 * object key. Single files are deleted once their transfer completes, and files that fail in
 * uploadFile move to failDir for uploadFailed to resend. Folder and log uploads zip the files
 * first, refuse overlapping calls with a busy flag, and report the outcome through a Result
 * callback.
 */
package com.lordefen.ocmlogger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.Environment
import android.util.Log
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Create this through initInstance so that both instance and logPath get set. The constructor
 * alone builds the client and folders but leaves logPath empty.
 */
class AWSHelper(context: Context) {
    private var s3Client: AmazonS3Client
    private var transferUtility: TransferUtility
    private val zipUtil = ZipUtil()
    private val dir: File
    /**
     * Set by readyUpload and read by uploadLastFace, which names the renamed image and both
     * feature files after it.
     */
    private var lastFaceFileName = ""
    /**
     * Public URL that matches lastFaceFileName. It is the value readyUpload returns.
     */
    var lastFaceUrl = ""
    private var lastNoFaceFileName = ""
    private var lastNoFaceUrl = ""
    /**
     * Set by readyNotLiveFaceUpload from getFileName with the noLiveFace mark.
     */
    private var lastNoLiveFaceFileName = ""
    private var lastNoLiveFaceUrl = ""
    /**
     * Fixed file names inside dir that are not created here. uploadLastFace renames them to the
     * face name, so each face upload uses them up.
     */
    val tmpFeatureFile: File
    val tmpFeatureFile2: File
    /**
     * Holds files whose transfer failed in uploadFile. uploadFailed resends everything in it, and
     * a completed transfer deletes the file.
     */
    var failDir: File
    /**
     * Holds images written by saveLogImg and sent one at a time by uploadImg to the log bucket.
     * clearLogImg empties it.
     */
    private val logPicDir: File

    companion object {
        /**
         * Assigned only by initInstance, so it stays null until that call.
         */
        var instance: AWSHelper? = null
            private set
        /**
         * Prefix of every URL these methods return. The bucket name and the object key are
         * appended to it.
         */
        const val AWS_BASE_URL = "https://s3.cn-north-1.amazonaws.com.cn/"
        private const val COGNITO_POOL_ID = "cn-north-1:<COGNITO_IDENTITY_POOL_ID>"
        private const val BUCKET_NAME = "ocmgym"
        private const val COGNITO_POOL_REGION = "cn-north-1"
        private const val BUCKET_REGION = "cn-north-1"
        private const val LOG_BUCKET_NAME = "ocmlog"
        /**
         * Folder that uploadLog scans. It is set only in initInstance, so uploadLog finds no
         * folder before that call.
         */
        private var logPath: String = ""
        private val TAG = AWSHelper::class.java.simpleName
        /**
         * Each call builds a new AWSHelper and replaces any previous instance. On Android Q and
         * later the app-specific external folder is used; below Q the shared external storage root
         * is used.
         */
        fun initInstance(context: Context) {
            instance = AWSHelper(context)
            logPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                "${context.getExternalFilesDir("")?.absolutePath}/LocalLoger/"
            }else{
                "${Environment.getExternalStorageDirectory().absolutePath}/LocalLoger/"
            }
        }

        /**
         * Deletes logPicDir along with its contents and makes it again, empty. It creates the
         * instance first if none exists.
         */
        fun clearLogImg(context: Context) {
            // Any exception is printed and swallowed, so a delete that fails partway can leave the
            // folder partly cleared.
            try {
                if (instance == null)
                    initInstance(context)
                Log.e(TAG, "clearLogImg: begin ${instance?.logPicDir?.absolutePath}")
                instance?.logPicDir?.let { delFile ->
                    deleteFile(delFile)
                    delFile.mkdirs()
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }


        /**
         * Depth first: children go before their directory, because File.delete cannot remove a
         * directory that is not empty. If listFiles returns null, only the delete of the directory
         * itself is tried.
         */
        private fun deleteFile(file:File){
            if (file.isDirectory){
                file.listFiles()?.forEach {
                    deleteFile(it)
                }
                file.delete()
            }else{
                if (file.exists())
                    file.delete()
            }
        }
    }

    /**
     * Builds the Cognito credentials provider and an S3 client set to BUCKET_REGION. It then
     * builds a TransferUtility whose default bucket is BUCKET_NAME, and creates the upload folder
     * with its failed and logPicDir subfolders.
     */
    init {
        //初始化凭证提供者
        val credentialsProvider = CognitoCachingCredentialsProvider(
            context.applicationContext,
            COGNITO_POOL_ID,
            Regions.fromName(COGNITO_POOL_REGION)
        )

        //新建 aws s3 客户端
        s3Client = AmazonS3Client(
            credentialsProvider
        )
        //设置s3 所在的区域
        s3Client.setRegion(Region.getRegion(Regions.fromName(BUCKET_REGION)))
        //获取传输类
        transferUtility = TransferUtility.builder().context(context.applicationContext)
            .s3Client(s3Client).defaultBucket(BUCKET_NAME).build()
        // Same Q split as initInstance. All face, feature and failed files live under this folder.
        dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(context.getExternalFilesDir("")?.absolutePath + "/aws/upload_image/")
        }else{
            File("${Environment.getExternalStorageDirectory().absolutePath}/aws/upload_image/")
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }
        tmpFeatureFile = File(dir, "tmpFeature")
        tmpFeatureFile2 = File(dir, "tmpFeature2")
        failDir = File(dir, "failed")
        if (!failDir.exists()) {
            failDir.mkdirs()
        }
        logPicDir = File(dir, "logPicDir")
        if (!logPicDir.exists()) {
            logPicDir.mkdirs()
        }
    }

    /**
     * Writes to tmp.jpg, the exact name uploadLastFace looks for.
     */
    fun saveTmpFace(bitmap: Bitmap, angle: Float = 0F) {
        saveTmpFace(bitmap, angle, "tmp.jpg")
    }

    /**
     * Saves the bitmap as a JPEG at quality 100, rotated by angle degrees when angle is nonzero.
     * An existing file of the same name is overwritten.
     */
    fun saveTmpFace(bitmap: Bitmap, angle: Float = 0F, tmpFileName:String) {
        val tmpFile = File(dir, tmpFileName);
        try {
            if (!tmpFile.exists()) {
                tmpFile.createNewFile()
            }
            val fos = FileOutputStream(tmpFile)
            if (angle != 0F) {
                val matrix = Matrix()
                matrix.postRotate(angle)
                // createBitmap can return the source object itself. The source is recycled only
                // when a new bitmap came back, so after a rotated save the caller's bitmap can no
                // longer be used.
                val saveBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (saveBmp != bitmap) {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
                saveBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
            fos.flush()
            fos.close()
            Log.e(TAG, "tmpFile.name ${tmpFile.name}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Calendar months start at zero, hence the +1. The time fields are not zero padded: hour 9,
     * minute 7, second 4 and millisecond 5 give 9745. With shopId 12 and cardNo 88, the name ends
     * in ~9745_88.jpg.
     */
    fun readyUpload(shopId: String, cardNo: String): String {
        val calendar = Calendar.getInstance()
        //shopId~Y~M~D~HmsMs_CardNo.jpg
        lastFaceFileName =
            "$shopId~${calendar.get(Calendar.YEAR)}~${calendar.get(Calendar.MONTH) + 1}~${calendar.get(
                Calendar.DAY_OF_MONTH
            )}" +
                "~${calendar.get(Calendar.HOUR_OF_DAY)}${calendar.get(Calendar.MINUTE)}${calendar.get(Calendar.SECOND)}${
                    calendar.get(
                        Calendar.MILLISECOND
                    )
                }" +
                "_$cardNo.jpg"
        // Tildes become slashes, so each field turns into a folder level in the bucket key.
        // uploadFile applies the same mapping, so this URL points at the key it uploads.
        lastFaceUrl = "${AWS_BASE_URL}$BUCKET_NAME/${lastFaceFileName.replace("~", "/")}"
        return lastFaceUrl
    }

    /**
     * Needs saveTmpFace with the default name and readyUpload to run first. If a feature file
     * exists, it goes up under the face name without .jpg, and the second feature file under that
     * name plus 2. For example, ~9745_88.jpg gives ~9745_88 and ~9745_882.
     */
    fun uploadLastFace() {
        val tmpFile = File(dir, "tmp.jpg");
        if (!tmpFile.exists()){
            OCMLogger.write("上传脸部图片失败，tmp.jpg 不存在")
            return
        }
        val tmpFaceFile = File(dir, lastFaceFileName)
        try {
            tmpFile.renameTo(tmpFaceFile)
            uploadFile(tmpFaceFile)
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e(TAG,e.message?:"");
        }
        if (tmpFeatureFile.exists()){  //特征文件
            val tmpFusion = File(dir,lastFaceFileName.replace(".jpg", ""))
            try {
                tmpFeatureFile.renameTo(tmpFusion)
                uploadFile(tmpFusion)
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e(TAG,e.message?:"");
            }
            val tmpFeature = File(dir,lastFaceFileName.replace(".jpg", "")+"2")
            try {
                tmpFeatureFile2.renameTo(tmpFeature)
                uploadFile(tmpFeature)
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e(TAG,e.message?:"");
            }
        }
    }

    /**
     * Same scheme as readyUpload with mark placed after shopId, so the key gets one more folder
     * level, such as shopId/noface/ followed by the date folders.
     */
    fun getFileName(shopId: String, cardNo: String, mark: String): String {
        val calendar = Calendar.getInstance()
        //shopId~mark~Y~M~D~HmsMs_CardNo.jpg
        return  "$shopId~${mark}~${calendar.get(Calendar.YEAR)}~${calendar.get(Calendar.MONTH) + 1}~${
                calendar.get(
                    Calendar.DAY_OF_MONTH
                )
            }" +
                "~${calendar.get(Calendar.HOUR_OF_DAY)}${calendar.get(Calendar.MINUTE)}${calendar.get(Calendar.SECOND)}${
                    calendar.get(
                        Calendar.MILLISECOND
                    )
                }" +
                "_$cardNo.jpg"
    }

    /**
     * These methods only store a name and return its URL. uploadNoFace and uploadNoLiveFace just
     * write a log line, so nothing is sent under these names.
     */
    fun readyNoFaceUpload(shopId: String, cardNo: String): String {
        lastNoFaceFileName = getFileName(shopId, cardNo, "noface")
        return "${AWS_BASE_URL}$BUCKET_NAME/${lastNoFaceFileName.replace("~", "/")}"
    }
    fun readyNotLiveFaceUpload(shopId: String, cardNo: String): String {
        lastNoLiveFaceFileName = getFileName(shopId, cardNo, "noLiveFace")
        return "${AWS_BASE_URL}$BUCKET_NAME/${lastNoLiveFaceFileName.replace("~", "/")}"
    }

    fun uploadNoLiveFace() {
        OCMLogger.write("上传活体未过的人脸- 已关闭")
    }

    fun uploadNoFace() {
        OCMLogger.write("上传未匹配的人脸- 已关闭")
    }

    /**
     * Does what uploadLastFace does for a temp file and target name chosen by the caller, such as
     * a file from saveTmpFace with tmpFileName and a name from getFileName. No feature files are
     * sent.
     */
    fun uploadMarkedFace(tmpFileName: String,lstFaceName:String) {
        val tmpFile = File(dir, tmpFileName);
        if (!tmpFile.exists()){
            OCMLogger.write("上传脸部图片失败，$tmpFileName 不存在")
            return
        }
        val tmpFaceFile = File(dir, lstFaceName)
        try {
            tmpFile.renameTo(tmpFaceFile)
            uploadFile(tmpFaceFile)
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e(TAG,e.message?:"");

        }
    }

    /**
     * Each file is sent again. Success deletes it, and another failure renames it to the same path
     * in failDir, so it stays for the next call.
     */
    fun uploadFailed() {
        failDir.listFiles()?.forEach {
            uploadFile((it))
        }
    }

    /**
     * Returns as soon as the transfer is queued. The listener below acts on the local file later.
     * The file keeps its tilde name on disk, so a copy moved to failDir maps back to the same key
     * when it is resent.
     */
    private fun uploadFile(file: File){
        Log.e(TAG, "key ${file.name.replace("~", "/")}")
        val transferObserver = transferUtility.upload(BUCKET_NAME, file.name.replace("~", "/"), file)
        transferObserver.setTransferListener(object : TransferListener {
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                Log.d(
                    TAG,
                    String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent)
                )
            }

            // Only COMPLETED removes the local copy. Other states leave the file where it is.
            override fun onStateChanged(id: Int, state: TransferState) {
                if (state == TransferState.COMPLETED) {
                    try {
                        file.delete()
                    }catch (e:Exception){
                        Log.e(TAG, "Error during delete: ", e)
                    }
                }
            }

            // Moves the file by name into failDir, which is where uploadFailed looks for files to
            // resend.
            override fun onError(id: Int, ex: java.lang.Exception) {
                // 上传失败的文件移到失败目录, 等待重新上传
                Log.e(TAG, "Error during upload: $id", ex)
                try {
                    val failedFile = File(failDir, file.name)
                    file.renameTo(failedFile)
                }catch (e:Exception){
                    Log.e(TAG, "onError during renameTo: ", e)
                }
            }
        })
    }

    /**
     * Writes the bitmap at quality 100 into logPicDir under fileName, replacing any file with that
     * name. Errors are printed and not reported.
     */
    fun saveLogImg(bitmap: Bitmap, fileName:String) {
        try {
            val logImg = File(logPicDir, fileName)
            if (!logImg.exists()) {
                logImg.createNewFile()
            }
            val fos = FileOutputStream(logImg)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            Log.e(TAG, "saveLogImg.name ${logImg.name}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only names that contain .jpg or .jpeg anywhere are sent, under the plain file name in the
     * log bucket. A missing file calls completed at once on the caller's thread; otherwise it runs
     * later from the listener. The file is deleted only after success, so an image that fails
     * stays for another try.
     */
    fun uploadImg(fileName: String,completed : (Result<String>) -> Unit){
        try {
            Log.i(TAG, "beginUpload $fileName")
            val file = File(logPicDir, fileName)
            if (file.exists() && (fileName.indexOf(".jpg") >= 0 || fileName.indexOf(".jpeg") >= 0)) {
                val transferObserver = transferUtility.upload(
                    LOG_BUCKET_NAME,
                    file.name,
                    file
                )
                transferObserver.setTransferListener(object : TransferListener {
                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent))
                    }

                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (state == TransferState.COMPLETED) {
                            completed(Result.success("成功"))
                            file.delete()
                        }
                    }

                    override fun onError(id: Int, ex: java.lang.Exception) {
                        Log.e(TAG, "Error during upload: $id", ex)
                        completed(Result.failure(Exception("上传图片失败 $ex")))
                    }
                })
            } else {
                completed(Result.failure(Exception("上传图片失败, 图片不存在")))
                Log.i("uploadImg","图片不存在:" + file.path)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Busy flag for upload. It is cleared on each early failure and when the transfer completes or
     * errors. Until then, a second call gets a failure right away.
     */
    var isUploadDir = false
    //将目录内的文件打包为zip后上传
    fun upload(
        dir: File,
        awsPath: String,
        name:String,
        completed : (Result<String>) -> Unit){
        // Zips every entry that listFiles returns, uploads the zip to the log bucket under
        // awsPath, and passes the public URL to completed.
        if (isUploadDir) {
            completed(Result.failure(Exception("文件上传中")))
            return
        }
        isUploadDir = true
        if (!dir.exists()){
            completed(Result.failure(Exception("没有该目录")))
            isUploadDir = false
            return
        }
        val files = dir.listFiles()
        if (files.isNullOrEmpty()){
            completed(Result.failure(Exception("没有 文件")))
            isUploadDir = false
            return
        }
        try {
            // The zip goes into the parent of dir, outside the folder being zipped. For example,
            // dir /x/logs with name a gives /x/a.zip and the key awsPath/a.zip.
            val zipFilePath = "${dir.parentFile?.absolutePath}${File.separator}${name}.zip"
            zipUtil.zip(files.toList(), zipFilePath)
            val zipFile = File(zipFilePath)
            if (zipFile.exists()) {
                val s3path = "$awsPath/${zipFile.name}"
                val transferObserver = transferUtility.upload(LOG_BUCKET_NAME, s3path, zipFile)
                transferObserver.setTransferListener(object : TransferListener {
                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        Log.d(
                            TAG,
                            String.format(
                                "onProgressChanged: %d, total: %d, current: %d",
                                id,
                                bytesTotal,
                                bytesCurrent
                            )
                        )
                    }

                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (state == TransferState.COMPLETED) {
                            // The success value is the public URL of the zip, built the same way
                            // as the face URLs.
                            completed(Result.success("${AWS_BASE_URL}${LOG_BUCKET_NAME}/$s3path"))
                            isUploadDir = false
                            zipFile.delete()
                        }
                    }

                    override fun onError(id: Int, ex: java.lang.Exception) {
                        Log.e(TAG, "Error during upload: $id", ex)
                        completed(Result.failure(Exception("上传失败 $ex")))
                        isUploadDir = false
                        zipFile.delete()
                    }
                })
            } else {
                completed(Result.failure(Exception("zip文件不存在")))
                Log.i("upload","zip不存在:" + zipFile.path)
                isUploadDir = false
                zipFile.delete()
            }
        }catch (e: Throwable){
            completed(Result.failure(Exception("上传失败 $e")))
            isUploadDir = false
            e.printStackTrace()
        }
    }

    /**
     * Busy flag for uploadLog. It is set before the task is queued and cleared on each failure
     * branch or when the transfer finishes.
     */
    var isUploadLog = false
    /**
     * One worker thread with a ten-slot queue. Log work runs off the caller's thread.
     */
    private val threadPoolExecutor =
        ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(10))
    /**
     * Zips every file in logPath whose name contains name into logPath/name.zip. It then uploads
     * the zip under productName/mac/ with a millisecond timestamp in front of the file name, so
     * repeated uploads get distinct keys. completed runs on the worker thread or the transfer
     * listener, never on the caller's thread.
     */
    fun uploadLog(
        productName: String, mac: String
        , name: String, completed : (Result<String>) -> Unit) {
        if (isUploadLog) {
            completed(Result.failure(Exception("日志上传中")))
            return
        }
        isUploadLog = true
        threadPoolExecutor.execute {
            val dir = File(logPath)
            if (!dir.exists()){
                completed(Result.failure(Exception("没有日志目录")))
                isUploadLog = false
                return@execute
            }
            // Substring match: a name of a also picks up ab.log.
            val files = dir.listFiles { _, fileName ->
                fileName.contains(name)
            }
            if (files.isNullOrEmpty()){
                completed(Result.failure(Exception("没有${name} 日志文件")))
                isUploadLog = false
                return@execute
            }
            val s3path = "$productName/$mac/"
            val zipFilePath = "${logPath}${name}.zip"
            try {
                zipUtil.zip(files.toList(), zipFilePath)
            } catch (e: Exception) {
                completed(Result.failure(Exception("日志打包失败 $e")))
                isUploadLog = false
                // Removes any partial zip, so a failed pack leaves no zip behind.
                File(zipFilePath).delete()
                return@execute
            }
            val zipFile = File(zipFilePath)
            // For example, productName P, mac M and name a give P/M/<millis>_a.zip.
            val path = "$s3path${Date().time}_${zipFile.name}"
            if (zipFile.exists()) {
                val transferObserver = transferUtility.upload(LOG_BUCKET_NAME, path, zipFile)
                transferObserver.setTransferListener(object : TransferListener {
                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent))
                    }

                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (state == TransferState.COMPLETED) {
                            completed(Result.success("${AWS_BASE_URL}${LOG_BUCKET_NAME}/$path"))
                            isUploadLog = false
                            // The zip is deleted only after completed has the URL. The source log
                            // files are kept.
                            zipFile.delete()
                        }
                    }

                    override fun onError(id: Int, ex: java.lang.Exception) {
                        Log.e(TAG, "Error during upload: $id", ex)
                        completed(Result.failure(Exception("上传日志失败 $ex")))
                        isUploadLog = false
                        zipFile.delete()
                    }
                })
            } else {
                completed(Result.failure(Exception("日志zip不存在")))
                Log.i("uploadImg","日志zip不存在:" + zipFile.path)
                isUploadLog = false
                zipFile.delete()
            }
        }
    }
}
