/*
 * Runs the master's handler pool under its own thread name and log tag, sizes the pool by device
 * type, and starts the floating logger server after the base setup.
 */
package com.lannorio.arc_face.service

import android.content.Context
import android.content.Intent

import com.lannorio.arc_face.manager.DeviceManager

import floatwindow.xishuang.float_lib.FloatLoger

class ArcRegisterFaceSlaveService : ArcRegisterFaceMasterService("ArcRegisterFaceSlaveService") {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            val starter = Intent(context, ArcRegisterFaceSlaveService::class.java)
            context.startService(starter)
        }

        @JvmStatic
        fun stop(context: Context) {
            val starter = Intent(context, ArcRegisterFaceSlaveService::class.java)
            context.stopService(starter)
        }
    }

    override val TAG: String = ArcRegisterFaceSlaveService::class.java.simpleName

    /**
     * A getter with no backing field, evaluated each time it is read; the one device type listed
     * gets 5 handlers and any other type gets 2.
     */
    override val maxEngine: Int
        get() {
            return when (DeviceManager.getDeviceType()) {
                DeviceManager.DeviceType.TPS980S -> 5
                else -> 2
            }
        }

    override fun onCreate() {
        super.onCreate()
        FloatLoger.ShowFloat = false
        FloatLoger.getInstance().startServer(this)
    }
}
