/*
 * Covers door entry by code scan and the temperature gate on face recognition. start launches an
 * activated app and waits until a recognition fragment has its view. relay keeps only the relay
 * calls logged since a mark, so each step counts door pulses from a fresh mark. The first test
 * types a code as key events and expects one pulse and a pass record, then no pulse when the used
 * code is scanned again. The second binds a temperature service whose reading decides whether a
 * recognized face opens the door.
 */
package com.lordefen.doorface.view

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.ToneGenerator
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.common.pos.api.util.Device
import com.hello.scan_tool_sdk.ScanToolUtil
import com.lannorio.arc_face.Faces
import com.lordefen.doorface.R
import com.lordefen.doorface.view.fragment.BaseFRFragment
import com.telpo.temperatureservice.TemperatureService
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QrTemperatureTest {
    private fun start() {
        activatedEarlier()
        AppHost.launch()
        val up = AppHost.pump(120_000) {
            AppHost.activity.supportFragmentManager.fragments.any { it is BaseFRFragment && it.view != null }
        }
        // On timeout, the failure message lists the texts shown on screen.
        assertTrue(AppHost.texts().toString(), up)
    }

    private fun relay(from: Int) = Device.callsSince(from).filter { "setRelayPower" in it }

    private fun text(id: Int) = AppHost.activity.findViewById<TextView>(id).text.toString()

    /** J7: a keyboard-wedge scanner types the code, ending with Enter; no view takes the keys. */
    @Test
    fun scannedCodeIsVerifiedAndOpensTheDoor() = AppHost.withServer { server ->
        start()
        // Turns the code plus a newline into virtual-keyboard key-down events and hands them
        // straight to the activity, the newline becoming Enter.
        fun type(code: String) = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
            .getEvents("$code\n".toCharArray()).filter { it.action == KeyEvent.ACTION_DOWN }.forEach { AppHost.activity.onKeyDown(it.keyCode, it) }
        var from = Device.calls().size
        type("MT20230001")
        // Two relay calls, on and then off, make one door pulse.
        assertTrue(AppHost.pump(10_000) { relay(from).size == 2 })
        assertEquals(listOf("MT20230001" to "pass"), server.accessRecords.filter { it["type"] == "MeituanVerification" }.map { it["qr_code"] to it["result"] })
        AppHost.pump(4_000)
        from = Device.calls().size
        type("MT20230001")
        // The same code a second time is refused with the invalid-or-used toast.
        assertTrue(AppHost.pump(10_000) { ShadowToast.getTextOfLatestToast() == "券码无效或已使用" })
        AppHost.pump(1_000)
        // One more second shows that no late relay call follows.
        assertEquals(emptyList<String>(), relay(from))
    }

    /** J8: the F8P screen reads the temperature service before it lets recognition go on. */
    @Test
    fun feverStopsRecognitionAndTheServiceReconnects() {
        Device.model("F8P")
        val pkg = "com.telpo.temperatureservice"
        // Installs the service package so that the app can find it.
        shadowOf(AppHost.app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; versionName = "2.0" })
        // Builds a service with the given reading and binds it to the action and package the app
        // asks for; the other two arguments pass as they stand.
        fun service(reading: Float) = TemperatureService(reading, 25f, 19).also {
            shadowOf(AppHost.app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.telpo.action.temperature").setPackage(pkg), ComponentName(pkg, "TemperatureService"), it)
        }
        val first = service(36.5f)
        AppHost.withServer { server ->
            start()
            // Member 10001's picture from the backend data folder, turned into an NV21 frame.
            val face = Faces.nv21(BitmapFactory.decodeFile(File(System.getProperty("stubs.server.data"), "10001.png").path))
            // Takes the Camera held by each surface's first holder callback and sets a 96x96
            // preview size for the frames fed below.
            val cameras = listOf(R.id.rgbSurfaceView, R.id.irSurfaceView).map {
                val helper = shadowOf(AppHost.activity.findViewById<SurfaceView>(it)).fakeSurfaceHolder.callbacks.first()
                ReflectionHelpers.getField<Camera>(helper, "camera").also { c -> c.parameters.setPreviewSize(96, 96) }
            }
            // Feeds the face to both the RGB and the IR camera on every pump, until the condition
            // holds or ms pass.
            fun showFace(ms: Long, until: () -> Boolean) = AppHost.pump(ms) {
                cameras.forEach { shadowOf(it).invokePreviewCallback(face) }
                until()
            }
            var from = Device.calls().size
            // 36.5 passes: the door pulses, and the reading is shown with one decimal.
            assertTrue(showFace(20_000) { relay(from).size == 2 && text(R.id.tvTemNum) == "36.5℃" })
            // Counts the records now, so that the fever case can show none was added.
            val records = server.accessRecords.size
            assertEquals("10001", server.accessRecords.last()["card_no"])

            // Rebinds the intent to a 38.0 service, then fires the first binder's death recipients
            // so the app reconnects and reads the new value.
            service(38f)
            shadowOf(first).deathRecipients.forEach { it.binderDied() }
            from = Device.calls().size
            // Clears earlier tones so that only the fever alarm can match.
            ShadowToneGenerator.reset()
            assertTrue(showFace(20_000) { text(R.id.tvTemNum) == "38.0℃" && AppHost.activity.findViewById<View>(R.id.tvTemStatus).isShown })
            // Keeps showing the face for 3 s more, so that recognition has had time to open the
            // door if it would.
            showFace(3_000) { false }
            assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK })
            assertEquals(records, server.accessRecords.size)
            assertEquals(emptyList<String>(), relay(from))
            // A code scan still opens the door while the fever blocks face entry.
            ScanToolUtil.scan("MT20230002") // J7 through the F8P scan SDK
            assertTrue(AppHost.pump(10_000) { relay(from).size == 2 })
        }
    }
}
