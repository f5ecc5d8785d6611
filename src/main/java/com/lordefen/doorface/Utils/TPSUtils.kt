/*
 * Connects the device's built-in scanner through ScanToolUtil and forwards each decoded scan
 * string to one registered listener. bind picks a CDC connection or a serial port from Build.MODEL
 * and starts the scanner. setScanListener may be called before or after bind, and release shuts
 * the scanner down.
 */
package com.lordefen.doorface.Utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.hello.scan_tool_sdk.ScanToolUtil

class TPSUtils {

    /**
     * onScanSuccess has an empty default body, so an implementer may leave it out.
     */
    interface ScanListener {
        fun onScanSuccess(str: String){}
    }

    companion object {
        private var scanToolUtil: ScanToolUtil? = null

        /**
         * CDC设备型号
         */
        private val sCdcModelDevices: List<String> = listOf("TPS537", "TPS508", "TPS360", "F8P")

        /**
         * 指定串口设备
         */
        private val sSerialModelDevices: Map<String, String> =
            mapOf("D2" to "/dev/ttyHSL0", "TPS980" to "/dev/ttyS0", "TPS980P" to "/dev/ttyS0")

        private var scanCallBack: ScanListener? = null

        private val callBack = object : ScanToolUtil.ScanCallBack {
            override fun onInitScan(success: Boolean) {

            }

            // Null data is dropped; other bytes are decoded as UTF-8 and passed to the current
            // listener, if one is set.
            override fun onScanCallBack(bytes: ByteArray?) {
                if (bytes != null) {
                    val code = String(bytes)
                    Log.e("Hello", "回调数据 == > $code")
                    scanCallBack?.onScanSuccess(code)
                }
            }
        }


        fun setScanListener(listener: ScanListener) {
            scanCallBack = listener
        }

        fun bind(context: Context) {
            // Models found in neither list leave scanToolUtil unchanged, so init and release do
            // nothing if no scanner was ever bound. Keys are matched exactly, so TPS980 and
            // TPS980P each pick their own entry.
            if (Build.MODEL in sCdcModelDevices) {
                scanToolUtil = ScanToolUtil.getInstance(context, callBack)
            } else {
                for (key in sSerialModelDevices.keys) {
                    val port = sSerialModelDevices[key]
                    if (key == Build.MODEL) {
                        scanToolUtil = ScanToolUtil.getInstance(context, port, callBack)
                    }
                }
            }
            //init 方法回调数据
            scanToolUtil?.init()
        }


        fun release() {
            scanToolUtil?.release()
        }

    }
}
