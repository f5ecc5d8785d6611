/*
 * Carries out remote commands that arrive as push messages, dispatching on a type string to device
 * actions such as reporting or changing thresholds, clearing stored settings, resetting sync
 * state, uploading logs, the database or a picture, installing an APK, and restarting. Most
 * branches answer through JpushCallBack, which posts the incoming msg_no with a result text so the
 * server can pair the answer with its command. Settings changes are written both to in-memory
 * fields on Constant or ArcConfigManager and to shared preferences under fixed keys, so they
 * survive a restart. SyncOne is the one branch that first makes its own server request and only
 * answers once that request ends.
 */
package com.lordefen.doorface.Jpush

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import com.pelvono.serverapi.data.ApiConfig
import com.google.gson.Gson
import com.lordefen.doorface.Constant
import com.lordefen.doorface.R
import com.lordefen.doorface.SampleApplication
import com.lordefen.doorface.Utils.Apirequest
import com.lordefen.doorface.Utils.ApkDownloader
import com.lordefen.doorface.Utils.AwsListener
import com.lordefen.doorface.Utils.AwsS3
import com.lordefen.doorface.Utils.Helper
import com.lordefen.doorface.model.SyncOneModel
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.manager.ArcConfigManager
import org.xutils.common.Callback
import org.xutils.x
import java.io.File

class JpushRecvcice(var context: Context) : ReceviceLisenter {

    /**
     * Ends with a slash, so a relative picture name from param1 is appended directly; isInsideDir
     * also uses it as the allowed root.
     */
    private val path = Environment.getExternalStorageDirectory().absolutePath + "/DCIM/"

    var TAG = "JpushRecvcice"

    var gson = Gson()

    /**
     * Every reply carries the msg_no taken here, not the type, so one command can get more than
     * one reply under the same number.
     */
    override fun onReceive(type: String, jpushModel: JPushModel) {
        Log.i(TAG, "onReceive :${type}")

        val no = jpushModel.msg_no;

        when (type) {
            JPushType.QUERYCARD601 -> {
                JpushCallBack("", no)
            }
            JPushType.SYNCFEATURE602 -> {
                SyncOne(jpushModel.param1, no)
            }
            JPushType.UPLOADRECORD603 -> {
                val service = ArcFaceHelper.awsHelper
                // If awsHelper is null, the safe call skips the upload and no reply is sent.
                // Otherwise the result handler runs exactly one of onFailure or onSuccess, so one
                // reply goes out.
                service?.uploadLog("DoorFace", ApiConfig.macAddr, jpushModel.param1) {
                    var result = ""
                    it.onFailure {
                        result = it.message ?: it.toString()
                        JpushCallBack(result, no)
                    }
                    it.onSuccess {
                        result = it
                        JpushCallBack(result, no)
                    }
                }
            }
            JPushType.UPLOADDB604 -> {
                // The failure message from AwsS3 is dropped. The server only sees one of two fixed
                // texts.
                AwsS3(context, object : AwsListener {
                    override fun success(type: String) {
                        JpushCallBack("本地数据库上传成功", no)
                    }

                    override fun fail(type: String, msg: String) {
                        JpushCallBack("本地数据库上传失败", no)
                    }
                }, type).beginUploadDB()
            }
            JPushType.UPLOADSYNCRECORD605 -> {
                JpushCallBack("", no)
            }
            JPushType.QUERYOPTION606 -> {
                // The two flags map in opposite directions. For example, isIn=true and
                // isInner=true give equip_type 1 and inner_outer 2. ArcConfigManager.score fills
                // both threshold slots.
                val msg = String.format(
                    "shop_id:%s，brakemachine_no:%s,equip_type：%s，阀值:%s,inner_outer:%s," +
                            "living_count:%s,validate_count:%s,低阀值:%s",
                    Apirequest.shop_id,
                    Constant.brakemachine_no,
                    if (Constant.isIn) "1" else "2",
                    ArcConfigManager.score,
                    if (Constant.isInner) "2" else "1",
                    Constant.liveBaseLine,
                    Constant.matchBaseLine,
                    ArcConfigManager.score
                )
                JpushCallBack(msg, no)
            }
            JPushType.CLEAROPTION607 -> {
                val preferences = context.getSharedPreferences(
                    context.getString(R.string.app_name),
                    Context.MODE_PRIVATE
                )
                // Clears every key in the preferences file named after app_name and commits
                // synchronously before replying. In-memory values on Constant are not touched.
                preferences.edit().apply {
                    clear()
                    commit()
                }
                JpushCallBack("配置清理成功", no)
            }
            JPushType.CLEARDB608 -> {
                //同步页码重置为1
                Constant.syncPage = 1
                // Both the field and the stored value are reset, so syncing also starts again from
                // page 1 after a restart.
                Helper.saveSharedInteger(
                    context,
                    "syncPage",
                    1
                )
                //标记同步未完成
                Constant.syncComplete = false
                Helper.saveSharedBoolean(
                    context,
                    "syncComplete",
                    false
                )

                JpushCallBack("数据库清理成功", no)
            }
            JPushType.RESTART609 -> {
                // Passing restart=true delays the restart to the request's onFinished, so the
                // reply is posted before the app goes down.
                JpushCallBack("成功", no, true)
            }
            JPushType.UPLOADPIC610 -> {
                // This first reply is sent before the path check, so a picture command gets two
                // replies under the same msg_no.
                JpushCallBack("成功", no)
                val picPath = "${path}${jpushModel.param1}"
                // Rejects names that leave DCIM. For example, "../Download/x.jpg" resolves outside
                // the DCIM directory and fails the check, while "sub/a.jpg" passes.
                if (!isInsideDir(path, picPath)) {
                    JpushCallBack("${jpushModel.param1}图片重传失败", no)
                } else {
                    AwsS3(context, object : AwsListener {
                        override fun success(type: String) {
                            JpushCallBack("图片重传成功:${jpushModel.param1}", no)
                        }

                        override fun fail(type: String, msg: String) {
                            JpushCallBack("${jpushModel.param1}图片重传失败:${msg}", no)
                        }
                    }, type).beginUploadPic(picPath)
                }
            }
            JPushType.SETSCORE611 -> {
                // The float goes straight into the live config, but only its truncated integer is
                // persisted. "72.5" becomes 72.5 in memory and 72 in preferences.
                val score = jpushModel.param1.toFloat()
                ArcConfigManager.score = score
                Helper.saveSharedInteger(
                    context,
                    "Score",
                    score.toInt()
                )
                JpushCallBack("比分设置成功:${score}", no)
            }
            JPushType.SETSECSCORE -> {
                val score = jpushModel.param1.toFloat()
                // Only the stored value changes here; no in-memory threshold is updated by this
                // branch.
                Helper.saveSharedInteger(
                    context,
                    "SecScore",
                    score.toInt()
                )
                JpushCallBack("最低比分设置成功:${score}", no)
            }
            JPushType.TEST612 -> {
                JpushCallBack("成功", no)
            }
            JPushType.LIVETHRESHOLD613 -> {
                val base = jpushModel.param1.toInt()
                Constant.liveBaseLine = base
                Helper.saveSharedInteger(
                    context,
                    "liveBaseLine",
                    base
                )
                JpushCallBack("成功:${base}", no)
            }
            JPushType.MATCHTHRESHOLD614 -> {
                val base = jpushModel.param1.toInt()
                // Values below 1 are raised to 1 before use and storage, so "0" and "-3" both
                // store 1. The reply still echoes the raw number.
                Constant.matchBaseLine = if (base > 0) base else 1
                Helper.saveSharedInteger(
                    context,
                    "matchBaseLine",
                    Constant.matchBaseLine
                )
                JpushCallBack("成功:${base}", no)
            }
            JPushType.UPDATEAPK -> {
                // The reply is sent before the download starts; the download outcome is only
                // logged. Running on THREAD_POOL_EXECUTOR lets it proceed alongside other
                // AsyncTasks.
                JpushCallBack("成功:", no)
                val downloader = ApkDownloader(jpushModel.param1, context)
                downloader.setDownloadLisenter {
                    Log.i(TAG, "下载" + it)
                }
                downloader.execute(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            JPushType.CLEARMARKDB -> {
                //清理小库
                val count = 0
                JpushCallBack("清除小库成功:" + count, no)
            }
            JPushType.UPDATEMARKDB -> {
            }
            JPushType.CHANGEMATCHMODEL -> {
                // The previous mode is kept so a restart happens only on a real switch into mode
                // 1. A param1 other than "1" or "2" leaves the mode as it was, but it is still
                // saved and reported.
                val matchModel = Constant.MATCHMODEL
                if (jpushModel.param1 == "1") {
                    Constant.MATCHMODEL = 1
                } else if (jpushModel.param1 == "2") {
                    Constant.MATCHMODEL = 2
                }
                Helper.saveSharedInteger(
                    context,
                    "matchModel",
                    Constant.MATCHMODEL
                )
                JpushCallBack(
                    "切换成功:当前为" + if (Constant.MATCHMODEL == 1) "离线" else "在线",
                    no
                )

                //切换离线， 且与之前不一致时
                if (Constant.MATCHMODEL == 1 && matchModel != Constant.MATCHMODEL) {
                    Helper.restartAPP(context)
                }

            }
            JPushType.CHANGECAMERA -> {
                // Stays -1 when param1 is not an integer, and that -1 is both reported and passed
                // to SetCameraPushFace.
                var ret = -1;
                try {
                    ret = jpushModel.param1.toInt()
                } catch (e: Exception) {
                    SampleApplication.writeLog("" + e.toString())
                }
                JpushCallBack("设置摄像头成功:" + ret, no)
                Helper.SetCameraPushFace(ret)
            }
            JPushType.CHANGEFACESEARCH -> {
                if (jpushModel.param1 == "1") {
                    Constant.SEARCHORIGIN = 1
                } else if (jpushModel.param1 == "2") {
                    Constant.SEARCHORIGIN = 2
                }
                Helper.saveSharedInteger(
                    context,
                    "searchOrigin",
                    Constant.SEARCHORIGIN
                )
                // The label comes from param1, not from SEARCHORIGIN, so any value other than "2"
                // is reported with the API label.
                JpushCallBack("设置搜索源成功:" + if (jpushModel.param1 == "2") "服务器" else "API", no)
            }

        }
    }


    /**
     * canonicalFile resolves ".." segments and symlinks before comparing. Appending the separator
     * stops a sibling such as "/DCIM2" from matching "/DCIM", and it also excludes the directory
     * itself. Any exception while resolving counts as outside.
     */
    private fun isInsideDir(dir: String, filePath: String): Boolean {
        return try {
            val base = File(dir).canonicalFile
            val target = File(filePath).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * JvmOverloads gives Java callers a two-argument form with restart defaulting to false. The
     * post is asynchronous, so this returns before the server has answered.
     */
    @JvmOverloads
    fun JpushCallBack(rec: String?, no: String?, restart: Boolean = false) {


        val initParam = Apirequest.createInitParam(Apirequest.JpushCallBack())

        initParam.addParameter("msg_no", no)
        initParam.addParameter("msg_rec", rec)
        val jsonString = initParam.toJSONString()
        Log.i(TAG, "JpushCallBack:${jsonString}")
        SampleApplication.writeLog("JpushCallBack:${jsonString}")
        // The server's response is only logged; nothing is retried on error.
        x.http().post(initParam, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

                Log.i(TAG, "JpushCallBack onSuccess${result}")
                SampleApplication.writeLog("JpushCallBack onSuccess")

            }

            override fun onCancelled(cex: Callback.CancelledException) {
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                val msg = "JpushCallBack onError" + Apirequest.onErrorMsg(ex)
                Log.i(TAG, msg)
                SampleApplication.writeLog(msg)
            }

            // Runs once the request ends, whether it succeeded or failed, so a restart command
            // still restarts the app when its reply could not be delivered.
            override fun onFinished() {
                if (restart) {
                    Helper.restartAPP(context)
                }
            }

        })
    }

    /**
     * 按卡号下载单个模板，并回报结果
     */
    fun SyncOne(cardno: String, msgNo: String?) {
        var params = Apirequest.createInitParam(Apirequest.SyncOne())
        params.addParameter("card_no", cardno)
        val log = "SyncByCardNo ${params.toJSONString()}"
        Log.i(TAG, log)
        SampleApplication.writeLog(log)

        x.http().post(params, object : Callback.CommonCallback<String> {

            override fun onSuccess(result: String) {
                if (Constant.isOpenLog()) {
                    Log.i(TAG, "SyncByCardNo success" + result)
                } else {
                    Log.i(TAG, "SyncByCardNo success")
                }
                SampleApplication.writeLog("SyncByCardNo success")
                try {
                    // The parsed model is not used further; parsing only decides which reply is
                    // sent. A body that Gson cannot map makes the reply include the raw response.
                    val model = gson.fromJson(
                        result, SyncOneModel::class.java
                    ) as SyncOneModel
                    JpushCallBack("下载单个模板成功${cardno}", msgNo)
                } catch (e: Exception) {
                    JpushCallBack("下载单个模板失败${result}", msgNo)
                }
            }

            // A cancelled request sends no reply at all.
            override fun onCancelled(cex: Callback.CancelledException) {
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // Network or server errors report the card number rather than the error detail.
                JpushCallBack("下载单个模板失败${cardno}", msgNo)
            }

            override fun onFinished() {
            }

        })
    }
}
