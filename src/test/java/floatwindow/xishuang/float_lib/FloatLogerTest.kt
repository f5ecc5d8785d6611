/*
 * Starts the app with the back-end and MQTT broker from AppHost.withServer, on a terminal already
 * activated, then pumps until the start has deleted an old day file and written today's. It then
 * uploads two log files at once through AwsS3. It checks that each callback got its own key under
 * DoorFace/ and that the stored objects hold each file's text.
 */
package floatwindow.xishuang.float_lib

import floatwindow.xishuang.float_lib.util.AwsS3
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FloatLogerTest {
    @Test
    fun dayFilesAreWrittenOldOnesClearedAndALogUploaded() = AppHost.withServer { server ->
        val dir = File(AppHost.app.getExternalFilesDir(""), "LocalLoger").apply { mkdirs() }
        val old = File(dir, "20200101_log.txt").apply { writeText("old") }
        val today = File(dir, SimpleDateFormat("yyyyMMdd").format(Date()) + "_log.txt")
        // the app's start writes the day's file and clears those older than 7 days
        activatedEarlier()
        AppHost.launch()
        assertTrue(AppHost.pump(30000) { !old.exists() && today.exists() })
        // Two uploads in flight at once each report to their own callback.
        val logs = listOf(File(dir, "${today.name}.up").apply { writeText("door opened") },
            File(dir, "${today.name}.up2").apply { writeText("door closed") })
        // Callbacks may run on other threads, so keys is a concurrent map indexed by the file's
        // position in logs.
        val keys = java.util.concurrent.ConcurrentHashMap<Int, String>()
        val s3 = AwsS3(AppHost.app)
        logs.forEachIndexed { i, log ->
            s3.beginUploadLog(log.path, "DoorFace/", object : AwsS3Interface {
                override fun OnComplete(k: String) { keys[i] = k }
                override fun OnError(id: Int, e: Exception) { keys[i] = e.toString() }
            })
        }
        AppHost.pump(30000) { keys.size == 2 }
        assertTrue(keys[0]!!.startsWith("DoorFace/"))
        // Key i must lead to file i's text, which shows that each upload reported to its own
        // callback.
        assertEquals(listOf("door opened", "door closed"), listOf(0, 1).map { String(server.getObject("ocmlog", keys[it])) })
    }
}
