/*
 * A click listener that forwards a click only when more than the interval, one second by default,
 * has passed since the last forwarded click.
 */
package com.pelvono.base.listener

import android.view.View

/**
 * 按钮点击一次后1秒内不可再点的的点击类
 */

abstract class OnSingleClickListener(interval: Long = 1000L) : View.OnClickListener {

    private var mLastClickTime: Long = 0
    private var timeInterval: Long = interval

    override fun onClick(v: View) {
        val nowTime = System.currentTimeMillis()
        if (nowTime - mLastClickTime > timeInterval) {
            // 单次点击事件
            onSingleClick(v)
            mLastClickTime = nowTime
        }
    }

    protected abstract fun onSingleClick(v: View)

}
