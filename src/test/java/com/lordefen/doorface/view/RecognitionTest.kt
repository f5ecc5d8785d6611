/*
 * Runs face recognition from the app's start. own puts the test's member on the backend. start
 * closes any earlier screen, sets the liveness mode and any extra terminal config on the backend,
 * launches, and waits for a recognition fragment, collecting every screen text so a timeout
 * reports them. show feeds a picture to the cameras on each pump, and drawn renders a view to a
 * bitmap to test for the face box. The tests follow the library build and one member's pass
 * through to the record, the uploaded photo and the relay pulse, then the cloud and custom access
 * paths, then the model-specific screens.
 */
package com.lordefen.doorface.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.common.pos.api.util.Device
import com.guo.android_extend.widget.CameraGLSurfaceView
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.Faces
import com.lordefen.doorface.R
import com.lordefen.doorface.view.fragment.BaseFRFragment
import com.lordefen.doorface.view.fragment.FaceRecognitionF8PFragment
import com.lordefen.doorface.view.fragment.FaceRecognitionZh800a5Fragment
import host.AppHost
import host.activatedEarlier
import host.HostCamera
import host.showPicture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.BackendServer
import java.io.ByteArrayOutputStream

/** J3-J6, J13, J15 from the app's start: members of the test's own on the stand-in server, pictures shown to the cameras. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecognitionTest {
    /**
     * Every screen text seen during starts, kept across starts and reported when a start times
     * out.
     */
    private val seen = mutableSetOf<String>()
    private val member = Faces.picture(71)

    /**
     * Registers the member as card 70001 of shop 4, with the picture sent as JPEG at quality 95.
     */
    private fun BackendServer.own() = putMember("4", "70001", "Own Member", "13900070001",
        ByteArrayOutputStream().also { member.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray())

    /** (Re)starts the app with liveness RGB+IR and the given config, until a recognition screen shows. */
    private fun start(server: BackendServer, vararg config: Pair<String, Any>): BaseFRFragment {
        // as a new process: the last screen's cameras freed, the temperature gate (F8P) open
        runCatching { AppHost.current.pause().stop().destroy() }
        HostCamera.opened.clear()
        ArcFaceHelper.isTempPass = true
        // Each config pair is added as a string, e.g. access_type 3 becomes "3".
        server.terminals[0].apply {
            addProperty("live_mode", 2)
            config.forEach { (k, v) -> getAsJsonObject("config").addProperty(k, "$v") }
        }
        activatedEarlier()
        AppHost.launch()
        // Allows up to 240 s for the library build and the start; each pump adds the current texts
        // to seen.
        if (!AppHost.pump(240_000) { seen += AppHost.texts(); fragment() != null }) throw AssertionError("$seen")
        ArcFaceHelper.startPreview() // as a new process, not stopped by an earlier test's broker going
        return fragment()!!
    }

    /**
     * The attached recognition fragment, or null while none is attached.
     */
    private fun fragment() = AppHost.activity.supportFragmentManager.fragments.filterIsInstance<BaseFRFragment>().firstOrNull()

    /** Shows the picture to the cameras until the condition holds or ms pass. */
    private fun show(picture: Bitmap, ms: Long = 20_000, until: () -> Boolean) = AppHost.pump(ms) { AppHost.showPicture(picture); until() }

    /** Draws v: true when it shows a box of corner brackets, open halfway along its top edge. */
    private fun drawn(v: View): Boolean {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // Indices of non-transparent pixels in row-major order: index i lies at x = i % width, y =
        // i / width.
        val painted = (0 until b.width * b.height).filter { b.getPixel(it % b.width, it / b.width) != 0 }
        // Finds the topmost painted row; if nothing was painted, there is no box.
        val top = painted.minOfOrNull { it / b.width } ?: return false
        val row = painted.filter { it / b.width == top }.map { it % b.width }
        // Brackets leave the middle of the top edge empty: e.g. if the top row is painted from x
        // 10 to 90, x 50 must be clear.
        return b.getPixel((row.min() + row.max()) / 2, top) == 0
    }

    @Test
    fun startPreparesTheLibraryAndAMemberShownOpensTheDoor() = AppHost.withServer { server ->
        server.own()
        start(server)
        assertTrue(seen.any { it.matches(Regex("注册：总人脸数（6）.*")) })
        // The built face library is reported with an AppDbUpload callback pointing at a zip.
        assertTrue(server.callbacks.any { it["type"] == "AppDbUpload" && it["db_url"]!!.endsWith(".zip") })
        // The face count reads 5+1 of 6 once the member has joined.
        assertTrue(AppHost.texts().contains("人脸:(5+1)/6"))
        // No face rectangle is drawn before a face is shown.
        assertTrue(AppHost.activity.findViewById<CameraGLSurfaceView>(R.id.glsurfaceView).getGLES2Render().rects.isEmpty())

        val relay = Device.calls().size
        // A flat print of the same member, held for 5 s, must fail liveness and leave no record.
        assertFalse(show(Faces.picture(71, flat = true), 5_000) { server.accessRecords.isNotEmpty() })
        assertTrue(show(member) { server.accessRecords.isNotEmpty() })
        val record = server.accessRecords.single()
        assertEquals(listOf("CheckIn", "70001", "pass"), listOf(record["type"], record["card_no"], record["result"]))
        // The match score must be at least 80.
        assertTrue(record["score"]!!.toFloat() >= 80)
        assertTrue(AppHost.pump(5_000) { AppHost.texts().contains("通过") })
        assertEquals(1, AppHost.activity.findViewById<CameraGLSurfaceView>(R.id.glsurfaceView).getGLES2Render().rects.size)
        // Takes the part of the face URL after the host; dropping its first segment gives the
        // object name looked up in the ocmgym bucket.
        val key = record["face_url"]!!.substringAfter("amazonaws.com.cn/")
        assertTrue(AppHost.pump(20_000) { server.getObject("ocmgym", key.substringAfter("/")) != null })
        // Exactly one on/off relay pulse since the mark.
        assertTrue(AppHost.pump(2_000) { Device.callsSince(relay) == listOf("posutil_TPS980PosUtil.setRelayPower 1", "posutil_TPS980PosUtil.setRelayPower 0") })

        AppHost.pump(4_000)
        // An unregistered face fails and adds no record.
        assertTrue(show(Faces.picture(99)) { AppHost.texts().contains("识别失败") })
        assertEquals(1, server.accessRecords.size)
    }

    @Test
    fun cloudSearchAndCustomRecognitionEachEndInARecord() = AppHost.withServer { server ->
        server.own()
        // With varify_type 0, the member is still recorded as a CheckIn for card 70001.
        start(server, "varify_type" to "0")
        assertTrue(show(member) { server.accessRecords.isNotEmpty() })
        assertEquals(listOf("CheckIn", "70001"), server.accessRecords.last().let { listOf(it["type"], it["card_no"]) })

        // With access_type 3, the record is open_door with a pass, and user_id is absent.
        start(server, "access_type" to 3)
        assertTrue(show(member) { server.accessRecords.size > 1 })
        val record = server.accessRecords.last()
        assertEquals(listOf("open_door", "70001", "pass"), listOf(record["type"], record["card_no"], record["result"]))
        assertNull(record["user_id"])
        assertTrue(AppHost.pump(3_000) { AppHost.texts().contains("通过") })
    }

    @Test
    fun modelScreensOpenByModelAndDrawTheFaceRectangles() = AppHost.withServer { server ->
        server.own()
        Device.model("ZH800-A5")
        // The device model decides which recognition fragment start returns.
        assertTrue(start(server, "varify_type" to "0") is FaceRecognitionZh800a5Fragment)
        assertTrue(show(member) { drawn(AppHost.activity.findViewById(R.id.faceRectView)) })
        Device.model("F8P")
        assertTrue(start(server) is FaceRecognitionF8PFragment)
        assertTrue(show(member) { drawn(AppHost.activity.findViewById(R.id.faceRectView)) })
    }
}
