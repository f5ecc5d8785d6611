package com.lordefen.doorface.Jpush

import android.content.Context
import android.content.IntentFilter
import cn.jpush.android.api.JPushInterface

/**
 * Starts the push service under the terminal's alias and hands its messages to the receiver.
 */
class Jpush(context: Context, receiver: MessageReceiver, alias: String) {
    init {
        JPushInterface.init(context)
        JPushInterface.setAlias(context, 1, alias)
        context.applicationContext.registerReceiver(receiver, IntentFilter(JPushInterface.ACTION_MESSAGE_RECEIVED))
    }
}
