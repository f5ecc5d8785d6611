/*
 * Downloads objects from the back-end with SRDownloadManager and records each progress report. A
 * missing key fails with the HTTP status, and a stop from the first report ends the download with
 * the partial file on disk. A full download leaves a file identical to the object. It then checks
 * the install intent for the downloaded APK, that a saved config reads back, and that a truncated
 * config file reads as none.
 */
package com.pelvono.serverapi

import android.app.Activity
import android.content.Intent
import android.os.Environment
import com.pelvono.base.bean.SRConfigModel
import com.pelvono.serverapi.network.SRDownloadManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import java.io.File

class SRDownloadManagerTest : ServerTest() {
    private val seen = mutableListOf<String>()

    /**
     * Wraps start in await; the first of done, fail or stop to run ends the wait with a short text
     * naming it.
     */
    private fun download(key: String, stopAtFirst: Boolean = false) = await<String> { end ->
        SRDownloadManager.start(BackendServer.objectUrl("ocmapp", key), object : SRDownloadManager.ProgressListener {
            override fun update(bytesRead: Long, contentLength: Long) {
                seen += "$bytesRead/$contentLength"
                // Stopping from the first progress report halts the download, so seen holds a
                // single entry.
                if (stopAtFirst) SRDownloadManager.stop()
            }
            override fun done() = end("done")
            override fun fail(msg: String) = end("fail $msg")
            override fun stop() = end("stop")
        })
    }

    /** One test: the manager keeps the first test's storage paths, which Robolectric gives each test anew. */
    @Test
    fun downloadStopInstallAndConfig() {
        assertEquals("fail HTTP 404 Not Found", download("none.apk"))
        File(SRDownloadManager.getDownloadDir()).mkdirs()
        val big = ByteArray(50000) { it.toByte() }
        server.putObject("ocmapp", "big.bin", big)
        assertEquals("stop", download("big.bin", stopAtFirst = true))
        val read = seen.single().substringBefore("/").toLong()
        // The single report must show a total of 50000 with fewer bytes read, and the file on disk
        // must be exactly as long as the bytes read.
        assertEquals(listOf(true, read), listOf(seen.single().endsWith("/50000") && read < 50000, File(SRDownloadManager.getDownloadDir(), "big.bin").length()))
        seen.clear()
        assertEquals("done", download("gp8/gp8-231201.apk"))
        val apk = server.getObject("ocmapp", "gp8/gp8-231201.apk")
        // The APK yields one report, with bytes read equal to its size.
        assertEquals(listOf("${apk.size}/${apk.size}"), seen)
        assertArrayEquals(apk, File(SRDownloadManager.getDownloadDir(), "gp8-231201.apk").readBytes())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SRDownloadManager.installApp(activity)
        // installApp is expected to start ACTION_VIEW for the APK through a content URI of the
        // file provider.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content://com.lordefen.version_manage.fileprovider/download/gp8-231201.apk"),
            listOf(install.action, install.type, install.data.toString()))

        SRDownloadManager.saveConfig(SRConfigModel())
        assertNotNull(SRDownloadManager.getConfig())
        // A config cut short while written reads as none.
        File(Environment.getExternalStorageDirectory(), "com/lannorio/sr_config").writeText("{\"version\":")
        assertNull(SRDownloadManager.getConfig())
    }
}
