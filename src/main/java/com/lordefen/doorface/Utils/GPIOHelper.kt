/*
 * Drives board LEDs, the camera IR light and the door relay by writing short command strings to a
 * sysfs control file and by calling vendor PosUtil and TPS980PosUtil methods. Every public action
 * goes through ctlLed, which writes one command per call. The only shared state is the QR blink
 * timer: startReadQR replaces it, and both stopReadQR and cameraRedOff cancel it.
 */
package com.lordefen.doorface.Utils

import android.annotation.SuppressLint
import android.util.Log
import com.common.pos.api.util.PosUtil
import com.common.pos.api.util.posutil.TPS980PosUtil
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.util.Timer
import kotlin.concurrent.timer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object GPIOHelper {

    private const val TAG = "GPIOHelper"
    private const val LED_CTL_PATH = "/sys/class/zh_gpio_out/out"
    private var readQRTimer: Timer? = null

    /**
     * Each value is the string written to the control file; RED_ON/RED_OFF and
     * LED_RED_ON/LED_RED_OFF send the same commands.
     */
    enum class LedCTL(val param: String) {
        RED_ON("1"),          // 打开灯
        RED_OFF("2"),         // 关闭灯
        CAMERA_RED_ON("7"),  // 打开相机灯
        CAMERA_RED_OFF("8"), // 关闭相机灯
        LED_RED_ON("1"),
        LED_RED_OFF("2"),
        LED_GREEN_ON("3"),
        LED_GREEN_OFF("4"),
        LED_WHITE_ON("5"),
        LED_WHITE_OFF("6"),
        RELAY_ON("9"),        // 打开继电器
        RELAY_OFF("10");      // 关闭继电器
    }

    fun startReadQR() {
        readQRTimer?.cancel()
        var turn = false
        // Any previous timer is cancelled first so only one blinker runs. The timer fires at once
        // and then every second, so the first tick sends RED_ON and the red light toggles each
        // second.
        readQRTimer = timer(TAG, period = 1000) {
            turn = !turn
            ctlLed(if (turn) LedCTL.RED_ON.param else LedCTL.RED_OFF.param)
        }
    }


    fun stopReadQR() {
        readQRTimer?.cancel()
        ctlLed(LedCTL.RED_OFF.param)
    }


    fun cameraRedOn() {
        ctlLed(LedCTL.CAMERA_RED_ON.param)
        PosUtil.setIRLed(1)
    }


    fun cameraRedOff() {
        readQRTimer?.cancel()
        ctlLed(LedCTL.CAMERA_RED_OFF.param)
        PosUtil.setIRLed(0)
    }

    fun relayOn() {
        ctlLed(LedCTL.RELAY_ON.param)
    }

    fun relayOff() {
        ctlLed(LedCTL.RELAY_OFF.param)
    }

    fun lightingOff() {
        ctlLed(LedCTL.LED_RED_OFF.param)
        ctlLed(LedCTL.LED_GREEN_OFF.param)
        ctlLed(LedCTL.LED_WHITE_OFF.param)
        TPS980PosUtil.setLedLightness(0)
        PosUtil.setLedLight(0)
    }

    fun lightingOn() {
        ctlLed(LedCTL.LED_RED_ON.param)
        ctlLed(LedCTL.LED_GREEN_ON.param)
        ctlLed(LedCTL.LED_WHITE_ON.param)
        TPS980PosUtil.setLedLightness(31)
        PosUtil.setLedLight(31)
    }

    // 开关与继电器连接的设备
    fun openDoor() {
        // Pulses the relay through both the control file and the vendor API, holding it on for 200
        // ms inside a coroutine so the caller returns at once.
        GlobalScope.launch {
            ctlLed(LedCTL.RELAY_ON.param)
            TPS980PosUtil.setRelayPower(1)
            delay(200)
            ctlLed(LedCTL.RELAY_OFF.param)
            TPS980PosUtil.setRelayPower(0)
        }
    }

    @SuppressLint("LogNotTimber")
    internal fun ctlLed(cmd: String) {
        val file = File(LED_CTL_PATH)
        if (!file.exists()|| !file.canWrite()) {
            Log.e(TAG, "文件不存在 或者 不可写")
            return
        }
        try {
            val fos = FileOutputStream(file)
            val pw = PrintWriter(fos)
            pw.println(cmd)
            pw.flush()
            pw.close()
            fos.close()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
