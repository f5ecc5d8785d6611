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
        val log = File(dir, "${today.name}.up").apply { writeText("door opened") }
        var key: String? = null
        AwsS3(AppHost.app).beginUploadLog(log.path, "DoorFace/", object : AwsS3Interface {
            override fun OnComplete(k: String) { key = k }
            override fun OnError(id: Int, e: Exception) { key = e.toString() }
        })
        AppHost.pump(30000) { key != null }
        assertTrue(key!!.startsWith("DoorFace/"))
        assertEquals("door opened", String(server.getObject("ocmlog", key)))
    }
}
