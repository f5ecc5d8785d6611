package com.lordefen.doorface.Jpush

/**
 * Receives each push command: its type and its parameters.
 */
interface ReceviceLisenter {
    fun onReceive(type: String, jpushModel: JPushModel)
}
