package com.lordefen.doorface.Utils

import android.content.Context
import com.lordefen.doorface.R
import com.lordefen.doorface.view.MainActivity
import com.pelvono.base.utils.AppHelper

/**
 * App preferences (file named by R.string.app_name), version and restart.
 */
object Helper {
    /** Camera chosen by push command CHANGECAMERA to push faces from. */
    @JvmStatic
    var cameraPushFace = -1
        private set

    private fun preferences(context: Context) =
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)

    @JvmStatic
    fun getVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @JvmStatic
    fun saveSharedBoolean(context: Context, key: String, value: Boolean) {
        preferences(context).edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun saveSharedInteger(context: Context, key: String, value: Int) {
        preferences(context).edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun restartAPP(context: Context) {
        AppHelper.restartApp(context, MainActivity::class.java)
    }

    @JvmStatic
    fun SetCameraPushFace(camera: Int) {
        cameraPushFace = camera
    }
}
