package com.pelvono.serverapi

import android.os.Looper
import com.pelvono.serverapi.data.ApiConfig
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Runs each test against a fresh stand-in back-end, with the API set up as the app does. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val server = BackendServer()
    val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.start()
        ApiConfig.requestParams.clear() // an EasyGym call leaves its sign, time and type there
        ApiConfig.init(app)
        ApiConfig.appConfig = null
    }

    @After
    fun stopServer() = server.stop()
}

private object Unset

/** Makes the call with a callback, runs the main looper until the callback has come and returns its value. */
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    val box = java.util.concurrent.atomic.AtomicReference<Any?>(Unset)
    call { box.set(it) }
    val end = System.currentTimeMillis() + 20000
    while (box.get() === Unset) {
        check(System.currentTimeMillis() < end) { "no callback" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    @Suppress("UNCHECKED_CAST")
    return box.get() as T
}

/** A PNG "face": a dark L (kind 0) or cross (kind 1) on white; any other kind is white only. */
fun picture(kind: Int): ByteArray {
    val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, 64, 64)
    g.color = Color.BLACK
    if (kind == 0) g.fillRect(16, 8, 12, 48).also { g.fillRect(16, 44, 32, 12) }
    if (kind == 1) g.fillRect(26, 8, 12, 48).also { g.fillRect(8, 26, 48, 12) }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)
