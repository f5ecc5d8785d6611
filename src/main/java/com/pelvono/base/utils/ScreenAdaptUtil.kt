/*
 * Rescales the app's display metrics so a layout designed for a fixed width fills the real screen
 * width, and stretches a dialog's window to the full display size. setCustomDensity changes the
 * Context's DisplayMetrics object in place, so every later dp or sp conversion made through those
 * resources uses the new factor.
 */
package com.pelvono.base.utils

import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

/**
 * 屏幕自适应工具类
 */
object ScreenAdaptUtil {

    private var lastWidth: Int = 1920
    /**
     * 等比例缩放
     * width 以1920x1080的屏幕为例，如果是其他比例，可以手动传
     */
    fun setCustomDensity(activity: Context, width: Int = 1920) {
        lastWidth = width
        val appDisplayMetrics: DisplayMetrics = activity.resources.displayMetrics
        //修改的是1920宽度的 --》 到时候是要实际屏幕宽度/1920
        val targetDensity =
            appDisplayMetrics.widthPixels.toFloat() / width
        // Density, scaledDensity and densityDpi all get the same factor, so dp and sp scale alike;
        // e.g. a 1280 px wide screen with width 1920 gives 0.6667 and densityDpi 106.
        appDisplayMetrics.density = targetDensity
        appDisplayMetrics.scaledDensity = targetDensity
        appDisplayMetrics.densityDpi = (160 * targetDensity).toInt()
    }

    /**
     * 让对话框占据全屏
     */
    fun setDialogMatchParent(dialog: Dialog) {
        val display = dialog.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width = display.defaultDisplay.width
        val height = display.defaultDisplay.height
        Log.d("TAG", "setDialogMatchParent: width - " + width + ", height - " + height)
        val window = dialog.window

        val layoutParams = window?.attributes
        // If the dialog has no window, its size is left unchanged.
        if (layoutParams != null) {
            layoutParams.width = width  // 设置宽度
            layoutParams.height = height  // 设置高度
            dialog.window?.attributes = layoutParams
            Log.d("TAG", "layoutParams: x - " + layoutParams.x + ", y - " + layoutParams.y)
            Log.d(
                "TAG",
                "layoutParams: width - " + layoutParams.width + ", height - " + layoutParams.height
            )
        }

    }

}
