package com.pelvono.base.extension

import android.view.View
import com.pelvono.base.listener.OnSingleClickListener

/**
 * Runs action on a tap, dropping further taps for a second.
 */
fun View.setOnSingleClickListener(action: (View) -> Unit) {
    setOnClickListener(object : OnSingleClickListener() {
        override fun onSingleClick(v: View) = action(v)
    })
}

/**
 * Runs action on the count-th tap in a row, each tap within interval ms of the one before.
 */
fun View.setOnMultiClickListener(count: Int, interval: Long = 1000L, action: (View) -> Unit) {
    var taps = 0
    var lastTap = 0L
    setOnClickListener { v ->
        val now = System.currentTimeMillis()
        taps = if (now - lastTap <= interval) taps + 1 else 1
        lastTap = now
        if (taps >= count) {
            taps = 0
            action(v)
        }
    }
}
