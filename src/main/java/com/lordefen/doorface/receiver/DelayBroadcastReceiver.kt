/*
 * Updates the main screen's delay label from the broadcast that CheckNetService sends after each
 * round of pings. It acts only on broadcasts with the checker's action and a type extra, and only
 * when the receiving context is MainActivity. Only the MAX type is drawn. The delay is sorted into
 * a label and a colour, and high delays also show a toast.
 */
package com.lordefen.doorface.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.TextView
import com.pelvono.base.extension.showToast
import com.lordefen.doorface.R
import com.lordefen.doorface.service.CheckNetService
import com.lordefen.doorface.view.MainActivity

class DelayBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != CheckNetService.checkBroadCastTAG) {
            return
        }

        (context as? MainActivity)?.let {
            val type = intent.getStringExtra(CheckNetService.typeParam) ?: return@let
            // A missing delay extra defaults to 1000, which lands in the else branch and is shown
            // as poor with a toast.
            val ping = intent.getIntExtra(CheckNetService.delayParam, 1000)
            Log.e(CheckNetService.TAG, "receiver ping $ping")

            if (type == CheckNetService.PingType.MAX.name) {
                val strVal: String
                val color: Int
                when {
                    // The sender sends the largest of three pings, and a failed ping is -1, so -1
                    // arrives only when every host failed.
                    ping == -1 -> {
                        strVal = it.getString(R.string.net_disable)
                        color = it.resources.getColor(R.color.red1)
                    }
                    // Negatives other than -1 are not matched here and fall through to the else
                    // branch with values above 800; 0 is a sub-millisecond average.
                    ping in 0..300 -> {
                        strVal = "通畅"
                        color = it.resources.getColor(R.color.green1)
                    }
                    ping in 301..800 -> {
                        strVal = "一般"
                        color = it.resources.getColor(R.color.yellow1)
                    }
                    else -> {
                        // The toast repeats on every broadcast in this range, that is, once per
                        // check round.
                        it.showToast(it.getString(R.string.net_bad))
                        strVal = "差"
                        color = it.resources.getColor(R.color.red1)
                    }
                }
                // The safe call leaves the screen unchanged if the current layout has no tvDelay
                // view.
                it.findViewById<TextView>(R.id.tvDelay)?.text = "网络：$strVal"
                it.findViewById<TextView>(R.id.tvDelay)?.setTextColor(color)
            }
        }
    }
}
