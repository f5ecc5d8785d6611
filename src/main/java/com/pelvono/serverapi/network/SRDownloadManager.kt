/*
 * Downloads a file from a URL into the shared download directory and reports progress through a
 * listener. It can also launch the system package installer, either for the last downloaded file
 * or for an APK copied out of the app's assets. One Retrofit service, built in the init block with
 * its own timeouts, issues the download. requestCustomRespose subscribes on the IO scheduler and
 * hands a Result to start, which streams the body to disk. The volatile isStop flag and targetFile
 * are shared object state: stop only matters during a running copy loop, and installApp acts on
 * whatever file start last chose. A JSON config model is also saved to and read from a fixed path
 * under external storage.
 */
package com.pelvono.serverapi.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.pelvono.base.bean.SRConfigModel
import com.pelvono.serverapi.R
import com.pelvono.serverapi.convert.ApiException
import com.pelvono.serverapi.convert.ResponseSubscriber
import com.pelvono.serverapi.data.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lordefen.ocmlogger.OCMLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.Result
import org.apache.http.conn.ConnectTimeoutException

object SRDownloadManager {

    /* 下载目录 */
    private val downloadDir = "${Environment.getExternalStorageDirectory()}/download/"


    /**
     * configFilePath is a file inside this directory, so saveConfig creates the directory before
     * the file.
     */
    private val configDirPath = "${Environment.getExternalStorageDirectory().absolutePath}/com/lannorio/"
    private val configFilePath = "${Environment.getExternalStorageDirectory().absolutePath}/com/lannorio/sr_config"

    private const val TAG = "SRDownloadManager"

    /* 版本管理器 包名 */
    const val vmPackageName = "com.lordefen.version_manage"


    /**
     * Assigned in the init block, so it is set before any member of the object can use it.
     */
    private lateinit var service: DownloadService

    /**
     * Volatile so that a stop() call on one thread is seen by the copy loop running on an IO
     * thread.
     */
    @Volatile
    private var isStop = false

    /* 下载的目标文件 */
    private var targetFile: File? = null

    init {
        /* 初始化Client */
        val client = ApiClientFactory.okHttpClient.newBuilder().apply {
            // The read timeout of 10 seconds applies to each read while the body streams, not to
            // the whole download.
            connectTimeout(10L, TimeUnit.SECONDS)
            readTimeout(10L,TimeUnit.SECONDS)
            writeTimeout(20L, TimeUnit.SECONDS)
        }.build()
        // The RxJava3 adapter lets DownloadService methods return an Observable, which
        // requestCustomRespose needs. Retrofit requires a base URL before build().
        service = Retrofit.Builder().apply {
            addConverterFactory(GsonConverterFactory.create())
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(client)
            baseUrl("https://www.baidu.com")
        }.build().create(DownloadService::class.java)
    }

    /* 获取下载目录 */
    fun getDownloadDir(): String = downloadDir

    /* 启动下载 */
    fun start(url: String, progressListener: ProgressListener) {
        // The callback runs on an IO thread because of observeOn, so every ProgressListener call
        // from start happens off the main thread.
        requestCustomRespose(service.executeDownload(url),  {response->
            if (response.isFailure) {
                response.exceptionOrNull()?.printStackTrace()
                progressListener.fail(response.exceptionOrNull()?.message ?: "")
            }
            if (response.isSuccess) {
                try {

                    val body = response.getOrThrow()
                    // The flag is reset for each download, so a stop() that arrives before the
                    // response body is discarded.
                    isStop = false

                    val path = URL(url).path
                    val filename = path.substring(path.lastIndexOf('/') + 1)

                    // downloadDir already ends with "/", so plain concatenation forms a valid
                    // path.
                    var file = File(getDownloadDir() + filename)
                    if (file.exists()) {
                        /* 文件存在 先删除老文件 */
                        file.delete()
                        file = File(getDownloadDir() + filename)
                    }
                    /* 下载到本地 */
                    targetFile = file
                    val fileOut = FileOutputStream(file)
                    // The value is passed to the listener unchanged; OkHttp returns -1 when the
                    // length is unknown.
                    val totalBytes = body.contentLength()
                    var readBytes: Long = 0
                    // 10240-byte chunks. A 25,000-byte body gives updates at 10240, 20480 and
                    // 25000.
                    val readSize = 1024 * 10
                    val bytes = ByteArray(readSize)
                    val fileIn = body.byteStream()
                    var readLength = -1
                    // isStop is checked before each read, so a stop takes effect within one chunk.
                    // The partial file stays on disk.
                    while (!isStop) {
                        readLength = fileIn.read(bytes)
                        if (readLength == -1) {
                            break
                        }
                        readBytes += readLength.toLong()// 设置当前读取的字节数
                        progressListener.update(readBytes, totalBytes)
                        if (readLength <= 0) {
                            break
                        }
                        fileOut.write(bytes, 0, readLength)
                        fileOut.flush()
                    }
                    fileOut.close()
                    fileIn.close()
                    // The flag after the loop decides whether the run ended by stop or by reaching
                    // end of stream.
                    if (isStop) {
                        progressListener.stop()
                    } else {
                        progressListener.done()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    progressListener.fail(e.message ?: "")
                }
            }
        })
    }

    /* 停止 */
    fun stop() {
        this.isStop = true
    }


    /* 安装应用 */
    fun installApp(context: Context?) {
        // Nothing happens if no download has chosen a file yet.
        targetFile?.let {
            if (context == null) return
            var intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // From API 24 up, a content URI from FileProvider is used. getUriForFile throws if the
            // app declares no provider with this authority.
            val uri: Uri =  if (Build.VERSION.SDK_INT > 23) {
                FileProvider.getUriForFile(context, vmPackageName+".fileprovider", it)
            } else {
                Uri.fromFile(it)
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        }
    }

    /**
     * Copies the bundled asset into the download directory, replacing any earlier copy, then opens
     * the installer. The packageName argument only forms the FileProvider authority, and errors
     * are printed only.
     */
    fun installVMApk(context: Context?, packageName: String = "com.lordefen.smartrobot") {
        if (context == null) {
            return
        }
        context.assets?.let {
            try {
                val open = it.open("version_manage.apk")
                val targetPath = downloadDir+"version_manage.apk"
                val fileOutputStream = FileOutputStream(targetPath)
                val b = ByteArray(1024)
                var len:Int
                do {
                    len = open.read(b)
                    if (len == -1) {
                        break
                    }
                    fileOutputStream.write(b,0,len)
                } while (true)
                open.close()
                fileOutputStream.flush()
                fileOutputStream.close()

                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val uri: Uri =  if (Build.VERSION.SDK_INT > 23) {
                    FileProvider.getUriForFile(context, "$packageName.fileprovider", File(targetPath))
                } else {
                    Uri.fromFile(File(targetPath))
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only when an installed package matches vmPackageName. It returns false for a
     * null context, a missing package manager, an empty list or no match.
     */
    fun checkVersionAppInstalled(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        context.packageManager?.let {
            val packages = it.getInstalledPackages(0)
            if (packages.isEmpty()) {
                return false
            }
            for (info in packages) {
                if (vmPackageName == info.packageName) {
                    return true
                }
            }
        }
        return false
    }

    /* 保存配置 */
    fun saveConfig(configModel: SRConfigModel) {
        // Declared outside the try so that the finally block can flush and close it.
        var writer: FileWriter? = null
        try {
            val configJson = Gson().toJson(configModel)
            val folder = File(configDirPath)
            val file = File(configFilePath)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            // false means overwrite, so each save replaces the whole file rather than appending.
            writer = FileWriter(file, false)
            writer.write(configJson)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                writer?.flush()
                writer?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /* 获取配置 */
    fun getConfig(): SRConfigModel? {
        // Any failure, such as a missing file or bad JSON, returns null. Gson also yields null for
        // an empty file.
        try {
            val buffer = BufferedReader(InputStreamReader(FileInputStream(configFilePath), "utf-8"))
            val sb = StringBuffer()
            var line: String? = null
            // readLine strips line breaks, so lines are joined without separators; this does not
            // change the parsed JSON.
            while (buffer.readLine().also { line = it } != null) sb.append(line)
            val jsonString = sb.toString()
            buffer.close()
            return GsonBuilder().create().fromJson(jsonString, SRConfigModel::class.java)
        } catch (e: Exception) {
            return null
        }
    }

    /* 发起请求并回调结果 */
    fun <T : Any> requestCustomRespose(observable: Observable<T>,
                                 completed: ((Result<T>) -> Unit),
                                 context: Context? = null,
                                 isWriteRequestLog: Boolean = true,
                                 isWriteResponseLog: Boolean = true) {
        // These logging switches are global in ApiConfig. They stay as given until this request's
        // onNext or onError restores both to true, and overlapping requests share them.
        ApiConfig.writeRequest = isWriteRequestLog
        ApiConfig.writeResponse = isWriteResponseLog

        observable
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(object : ResponseSubscriber<T>(context) {
            // For a download the whole file copy runs inside this callback, so the flags are
            // restored only after the copy finishes.
            override fun onNext(response: T) {
                completed.invoke(Result.success(response))
                ApiConfig.writeRequest = true
                ApiConfig.writeResponse = true
            }

            override fun onError(e: Throwable) {
                // The base subscriber's handling runs before the error is logged and mapped.
                super.onError(e)
                OCMLogger.write("Rquest Error: ${e.localizedMessage?:e.toString()}")

                ApiConfig.writeRequest = true
                ApiConfig.writeResponse = true
                // The three timeout types map to localized messages. The message is empty when
                // ApiConfig.weakContext is null or cleared, and any other error is passed through
                // as it is.
                if (e is TimeoutException) {
                    /* 请求超时 */
                    completed.invoke(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.net_bad) ?: "")))
                } else if(e is ConnectTimeoutException){
                    /* 连接超时 */
                    completed.invoke(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.connect_timeout) ?: "")))
                } else if (e is SocketTimeoutException) {
                    /* 读取超时 */
                    completed.invoke(Result.failure(ApiException(ApiConfig.weakContext?.get()?.getString(R.string.request_timeout) ?: "")))
                } else {
                    /* 其他错误 */
                    completed.invoke(Result.failure(e))
                }

            }
        })
    }

    /**
     * start ends each run by calling stop, done or fail, after zero or more update calls.
     */
    interface ProgressListener {
        /**
         * 更新进度
         * @param bytesRead 已经下载或上传字节数
         * @param contentLength 总字节数
         */
        fun update(bytesRead: Long, contentLength: Long)

        /**
         * 下载成功
         */
        fun done()

        /**
         * 下载失败
         */
        fun fail(msg : String)

        /**
         * 下载停止
         */
        fun stop()
    }
}
