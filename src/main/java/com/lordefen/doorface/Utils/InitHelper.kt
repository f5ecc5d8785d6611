/*
 * Runs the app's startup sequence: it loads saved settings from SharedPreferences into Constant
 * and checks marker files on external storage to choose the search origin, debug hosts and
 * logging. It then chains network steps: register, registerSuccess, getAppConfig, deviceLog. Each
 * step starts the next only on success. A failed step reports through callback.onFail and retries
 * itself after 3 seconds, with no retry limit. Results are shared through the singletons Constant,
 * ApiConfig and ArcConfigManager. The caller gets onRegisterSuccess after registration and
 * onSuccess once the device log call succeeds.
 */
package com.lordefen.doorface.Utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import com.pelvono.base.extension.showToast
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.network.BaiduFaceApi
import com.pelvono.serverapi.network.RobotApi
import com.lordefen.doorface.Constant
import com.lordefen.doorface.R
import com.lordefen.doorface.model.AppConfig
import com.lordefen.doorface.model.ShopInfo
import com.lordefen.doorface.network.DoorFaceApi
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.manager.ArcConfigManager
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.network.MQTTApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object InitHelper {
    private const val TAG = "InitHelper"
    fun startInit(context: Context, callback: InitCallback) {
        // The preferences file is named by the app_name string, and the same sp is passed down so
        // that registerSuccess writes to this same file.
        val sp = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
        // 初始化变量
        Constant.isIn = sp.getBoolean("isin", true)
        Constant.livenessDetect = sp.getBoolean("livenessDetect", true)
        Constant.openLog = sp.getBoolean("openLog", false)
        Constant.liveBaseLine = sp.getInt("liveBaseLine", 1)//活体阈值
        Constant.matchBaseLine = sp.getInt("matchBaseLine", 1)//比对阈值
        Constant.syncComplete = sp.getBoolean("syncComplete", false)//同步是否获取所有版本
        Constant.syncMarkComplete = sp.getBoolean("syncMarkComplete", false)//同步是否获取所有标记版本
        Constant.syncMarkPage = sp.getInt("syncMarkPage", 1)
        Constant.syncPage = sp.getInt("syncPage", 1)
        Constant.shopId = sp.getString("shop_id", "4")//店铺id
        // When a "server" file exists on external storage, SEARCHORIGIN is forced to 2 and the
        // stored searchOrigin is ignored; if the check throws, the stored value is used (default
        // 1).
        if (checkSource()) {
            Constant.SEARCHORIGIN = 2
        } else {
            Constant.SEARCHORIGIN = sp.getInt("searchOrigin", 1)
        }

        Constant.Group = "smartgym_"
        // 设置请求用的MAC地址
        Apirequest.addr = ApiConfig.macAddr
        Apirequest.setDebug(isDebug())
        RobotApi.setIsDemo(isDebug())
        // When the "debug" marker file exists, a toast is shown and the robot, door-face and MQTT
        // clients are all pointed at Apirequest.host; isDebug reads the file again on each call.
        if (isDebug()) {
            context.showToast(context.getString(R.string.debug))
            BaiduFaceApi.isDebug = true
            RobotApi.config(Apirequest.host)
            DoorFaceApi.config(Apirequest.host)
            MQTTApi.setHost(Apirequest.host)
        }
        // 创建日志开关文件
        if (isDebugLog()) {
            // createNewFile returns false without throwing if the file already exists.
            ArcFaceManager.registerLogSwitchFile.createNewFile()
        }
        ApiConfig.requestParams["key"] = "ocm_facedoor"
        // 首先执行注册
        register(sp, callback)
    }

    /**
     * 注册，获取店铺信息
     */
    fun register(sp: SharedPreferences, callback: InitCallback) {
        DoorFaceApi.register {
            it.onFailure {
                // onFail is posted to the main thread, while the retry below runs on GlobalScope's
                // default dispatcher.
                GlobalScope.launch(Dispatchers.Main) {
                    callback.onFail(it.message ?: it.localizedMessage)
                }
                GlobalScope.launch {
                    // Each retry reuses the same sp and callback, and repeats every 3 seconds
                    // until registration succeeds.
                    delay(3000)
                    register(sp, callback)
                }
            }
            it.onSuccess {
                Constant.gymname = it.shop_name
                Constant.brakemachine_no = it.brakemachine_no
                // A null equip_type or "1" means entrance (isIn true), and any other value such as
                // "2" gives false; this replaces the isin value loaded in startInit.
                if (it.equip_type == null || it.equip_type == "1") {
                    Constant.isIn = true
                } else {
                    Constant.isIn = false
                }
                // This is the reverse of the check above: a null inner_outer or "1" gives false,
                // and "2" gives true.
                if (it.inner_outer != null && it.inner_outer != "1") {
                    Constant.isInner = true
                } else {
                    Constant.isInner = false
                }
                // A value outside 2.0..32.0, such as 40.0, is ignored, so the previous picLevel
                // stays in effect.
                if (it.pic_level in 2.0..32.0) {
                    ArcConfigManager.picLevel = it.pic_level
                }
                if (it.fill_light_1 == 1) {
                    GPIOHelper.lightingOn()
                } else {
                    GPIOHelper.lightingOff()
                }
                // Constant.shopId still holds the stored value (default "4") because
                // registerSuccess updates it only afterwards; a different id resets the download
                // state and clears all faces before continuing.
                if (Constant.shopId != it.shop_id) { // 切換店鋪
                    OCMLogger.write("切換店铺，清空模板")
                    ArcConfigManager.isDBDownloadDone = false // 下載状态修改為未完成
                    ArcConfigManager.syncNo = -1
                    ArcFaceManager.clearAllFaces {
                        registerSuccess(it, sp, callback)
                    }
                } else {
                    registerSuccess(it, sp, callback)
                }
            }
        }
    }

    /**
     * Saves the shop fields, then sets the shop id in Constant, Apirequest and the shared request
     * params so that later requests carry it.
     */
    fun registerSuccess(it: ShopInfo, sp: SharedPreferences, callback: InitCallback) {
        // 保存動態数据
        sp.edit().putString("shop_id", it.shop_id)
            .putString("shop_name", it.shop_name)
            .putString("terminal", Constant.brakemachine_no)
            .apply()

        // 替換數據
        Constant.shopId = it.shop_id
        Apirequest.shop_id = it.shop_id
        ApiConfig.requestParams["shop_id"] = it.shop_id
        ApiConfig.requestParams["brakemachine_no"] = Constant.brakemachine_no

        // onRegisterSuccess is posted to Main, but getAppConfig starts at once without waiting for
        // it.
        GlobalScope.launch(Dispatchers.Main) {
            callback.onRegisterSuccess()
        }

        // 获取一些配置
        getAppConfig(callback)
    }

    /**
     * 设备信息操作日志
     */
    fun deviceLog(callback: InitCallback) {
        var deviceInfo = ""
        val model = Build.MODEL
        deviceInfo += "设备型号: $model, "
        // 当前比对模式
        val currentMode = if (Constant.appConfig.access_type == 3) {
            "自定义"
        } else {
            if (Constant.appConfig.varify_type == "0") {
                "百度"
            } else {
                "虹软离线"
            }
        }
        deviceInfo += "人脸比分:${ArcConfigManager.score},比对模式:${currentMode}"
        RobotApi.startUpDeviceLog(6, deviceInfo, "", "") {
            it.onFailure {
                GlobalScope.launch(Dispatchers.Main) {
                    callback.onFail(it.message ?: it.localizedMessage)
                }
                GlobalScope.launch {
                    delay(3000)
                    deviceLog(callback)
                }
            }
            it.onSuccess {
                // The result is read as a Double; for example, 2.0 becomes "2" and maps to HIGH,
                // while a non-Double or null result becomes "0" and maps to NONE.
                ArcConfigManager.liveness = ((it as? Double)?.toInt()?.toString() ?: "0")
                ApiConfig.livenessMode = when {
                    ArcConfigManager.liveness == "1" -> {
                        ApiConfig.LivenessMode.NORMAL
                    }

                    ArcConfigManager.liveness == "2" -> {
                        ApiConfig.LivenessMode.HIGH
                    }

                    else -> {
                        ApiConfig.LivenessMode.NONE
                    }
                }
                OCMLogger.write(
                    "启动成功, 活体模式: ${ArcConfigManager.liveness}"
                )
                // Unlike onFail, onSuccess is called on whatever thread delivers the API result,
                // not posted to Main.
                callback.onSuccess()
            }
        }
    }

    fun getAppConfig(callback: InitCallback) {
        DoorFaceApi.getAppConfig {
            if (it.isSuccess) {
                // On success the result is cast to AppConfig; its db_url and db_version are passed
                // to ArcConfigManager before moving on to deviceLog.
                val config = it.getOrNull() as AppConfig
                Constant.appConfig = config
                ArcConfigManager.dbUrl = config.db_url
                ArcConfigManager.dbVersion = config.db_version
                deviceLog(callback)
            }
            it.onFailure {
                // Here onFail is called directly on the result's thread, not through
                // Dispatchers.Main as in register and deviceLog.
                callback.onFail(it.message ?: it.localizedMessage)
                GlobalScope.launch {
                    delay(3000)
                    getAppConfig(callback)
                }
            }
        }
    }

    /**
     * onFail may fire many times across retries, onRegisterSuccess fires after each successful
     * registration, and onSuccess fires at the end of the chain.
     */
    interface InitCallback {
        fun onSuccess()
        fun onFail(msg: String)
        fun onRegisterSuccess()
    }

    /**
     * 切換原始
     */
    private fun checkSource(): Boolean {
        // Any exception while building or checking the path counts as the file being absent.
        return try {
            var file = File("${Environment.getExternalStorageDirectory().absolutePath}/server")
            file.exists()

        } catch (e: Exception) {
            false
        }
    }

    /**
     * Works like checkSource but prints the exception before returning false.
     */
    private fun isDebug(): Boolean {
        try {
            val file = File("${Environment.getExternalStorageDirectory().absolutePath}/debug")
            return file.exists()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Decides whether startInit creates ArcFaceManager's log switch file.
     */
    private fun isDebugLog(): Boolean {
        try {
            val file = File("${Environment.getExternalStorageDirectory().absolutePath}/debuglog")
            return file.exists()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
