package com.lordefen.doorface.Jpush

/**
 * Parameters of a push command: msg_no is echoed in the reply, param1 is the command's argument.
 */
data class JPushModel(val msg_no: String? = null, val param1: String = "")
