package com.lordefen.doorface.Jpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson

/**
 * Turns each push message into (type, parameters) for the listener: the message text is the
 * type, its extras JSON the JPushModel.
 */
class MessageReceiver : BroadcastReceiver() {
    private var lisenter: ReceviceLisenter? = null

    fun setReceviceLisenter(lisenter: ReceviceLisenter) {
        this.lisenter = lisenter
    }

    override fun onReceive(context: Context, intent: Intent) {
        val type = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE) ?: return
        val extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA)
        val model = try {
            Gson().fromJson(extras, JPushModel::class.java) ?: JPushModel()
        } catch (e: Exception) {
            JPushModel()
        }
        lisenter?.onReceive(type, model)
    }
}
