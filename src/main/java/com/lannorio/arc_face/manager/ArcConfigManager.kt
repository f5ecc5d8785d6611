/*
 * Holds face-recognition settings in a process-wide singleton and persists them to
 * SharedPreferences named after the object. loadForSP must run first, because it stores the weak
 * Context that the setters use to write each change. Before that, or after the Context is
 * collected, changes stay in memory only. The liveness string drives the two read-only flags
 * enableLiveness and enableIRLiveness; save writes most values at once, and clear resets a subset.
 */
package com.lannorio.arc_face.manager

import android.content.Context
import android.os.Environment
import java.lang.ref.WeakReference

object ArcConfigManager {

    private val TAG = ArcConfigManager::class.java.simpleName
    /**
     * Any value other than "1", "2" or "3" turns both flags off. Unlike the other setters, this
     * one has no equality check, so every assignment rewrites the preference.
     */
    var liveness = "0"
        set(value) {
            field = value
            when (value) {
                "1" -> {
                    // RGB
                    enableLiveness = true
                    enableIRLiveness = false
                }
                "2" -> {
                    // RGB + IR
                    enableLiveness = true
                    enableIRLiveness = true
                }
                "3" -> {
                    // IR
                    enableLiveness = false
                    enableIRLiveness = true
                }
                else -> {
                    // 不检测
                    enableLiveness = false
                    enableIRLiveness = false
                }
            }
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putString("liveness", field)
                    apply()
                }
            }
        }

    /**
     * Changed only by the liveness setter and by clear.
     */
    var enableLiveness = false
        private set
    var enableIRLiveness = false
        private set
    
    // 是模拟机
    var isMock = false

    // SP存储
    private var weakContext: WeakReference<Context>? = null

    // 活体阈值, 默认0.5
    var livenessThreshold = 0.5f
        set(value) {
            // Assigning the current value returns early, so nothing is written; the setters below
            // use the same guard.
            if (value == field) return
            field = value
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putFloat("livenessThreshold", field)
                    apply()
                }
            }
        }

    // 人脸最低识别分数
    private const val defaultScore = 80f
    /**
     * Stored under the key scoreV6, with 80 as the default.
     */
    var score = defaultScore
        set(value) {
            if (value == field) return
            field = value
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putFloat("scoreV6", field)
                    apply()
                }
            }
        }

    // 同步编号
    var syncNo = -1
        set(value) {
            if (value == field) return
            field = value
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putInt("syncNo", field)
                    apply()
                }
            }
        }

    // 过滤值, 画面宽度与人脸宽度之间比例的上限, 数值越小越不容易识别, 反之容易识别
    var picLevel = 16f
        set(value) {
            if (value == field) return
            field = value
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putFloat("picLevel", field)
                    apply()
                }
            }
        }

    // 数据库版本
    var dbVersion = ""
        set(value) {
            if (value == field) return
            field = value
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putString("dbVersion", value)
                    apply()
                }
            }
        }

    // 数据库是否下载完成
    var isDBDownloadDone = false
        set(value) {
            if (value == field) return
            field = value
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putBoolean("isDBDownloadDone", value)
                    apply()
                }
            }
        }

    // 下载地址
    var dbUrl = ""
        set(value) {
            if (value == field) return
            field = value
            weakContext?.get()?.let {
                val sp = it.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                with(sp.edit()) {
                    putString("dbUrl", value)
                    apply()
                }
            }
        }

    private val sdcardPath = Environment.getExternalStorageDirectory().absolutePath

    /**
     * 从sp里面获取保存的参数
     */
    fun loadForSP(context: Context) {
        // The context is stored before the reads, so each loaded value that differs from the
        // current one is written straight back through its setter. A null liveness string falls
        // back to "0", which disables both liveness flags.
        weakContext = WeakReference(context)
        val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        livenessThreshold = sp.getFloat("livenessThreshold", 0.5f)
        liveness = sp.getString("liveness", "0") ?: "0"
        score = sp.getFloat("scoreV6", defaultScore)
        // isMock is assigned directly with no setter, so it reaches storage only through save.
        isMock = sp.getBoolean("isMock", false)

        syncNo = sp.getInt("syncNo", -1)
        picLevel = sp.getFloat("picLevel", 16f)
        dbVersion = sp.getString("dbVersion", "").orEmpty()
        dbUrl = sp.getString("dbUrl", "").orEmpty()
        isDBDownloadDone = sp.getBoolean("isDBDownloadDone", false)
    }

    /**
     * 保存到sp
     */
    fun save(context: Context) {
        // isDBDownloadDone is not among the keys written here; it is stored only by its own
        // setter.
        val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        with(sp.edit()) {
            putFloat("livenessThreshold", livenessThreshold)
            putString("liveness", liveness)
            putFloat("scoreV6", score)
            putBoolean("isMock", isMock)

            putInt("syncNo", syncNo)
            putFloat("picLevel", picLevel)
            putString("dbVersion", dbVersion)
            putString("dbUrl", dbUrl)
            apply()
        }
    }

    /**
     * Values reset through setters are persisted while the context is alive. The two flags are set
     * directly, so the liveness string keeps its old value, and the next assignment to liveness
     * sets the flags again. syncNo, picLevel and isDBDownloadDone are left unchanged.
     */
    fun clear() {
        isMock = false
        livenessThreshold = 0.5f
        score = defaultScore
        enableLiveness = false
        enableIRLiveness = false
        dbVersion = ""
        dbUrl = ""
    }


}
