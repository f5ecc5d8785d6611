/*
 * Runs the app against a `BackendServer` and sends it JPush commands. For each `msg_no` it checks
 * the `JpushCallBack` replies the server collects and the state the command leaves behind: stored
 * settings, requests, uploaded objects, a downloaded APK and a restart. The steps share the app,
 * the preferences and the `msg_no` counter, so they must run in this order. Settings stored early
 * are read back after the restart.
 */
package com.lordefen.doorface.Jpush

import android.content.Context
import android.content.Intent
import android.os.Environment
import cn.jpush.android.api.JPushInterface
import com.lannorio.arc_face.manager.ArcConfigManager
import com.pelvono.serverapi.data.ApiConfig
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipInputStream

/** J14a-f: push commands to the started app, each answered by JpushCallBack with its msg_no. */
@RunWith(RobolectricTestRunner::class)
class PushCommandsTest {
    private lateinit var server: BackendServer
    /**
     * Counts pushes; each one gets `msg_no` "m" plus the count, so the first is m1.
     */
    private var n = 0

    private fun replies(no: String) =
        server.callbacks.filter { it["type"] == "JpushCallBack" && it["msg_no"] == no }.map { it["msg_rec"] }

    /** Pushes a command and returns the replies to its msg_no once count have come. */
    private fun push(type: String, param: String = "", count: Int = 1): List<String?> {
        val no = "m${++n}"
        assertTrue(JPushInterface.push(ApiConfig.macAddr.replace(":", ""), type, """{"msg_no":"$no","param1":"$param"}"""))
        // After 20 s the replies received so far are returned, so a missing reply shows up in the
        // caller's assertion. With `count` at 0 this returns at once.
        AppHost.pump(20000) { replies(no).size >= count }
        return replies(no)
    }

    @Test
    fun pushCommandsAreAnsweredAndTakeEffect() = AppHost.withServer { server ->
        this.server = server
        activatedEarlier()
        AppHost.launch()
        // Waits up to two minutes for a `BaseFRFragment` to show, which marks the app as started.
        assertTrue(AppHost.pump(120000) { AppHost.activity.supportFragmentManager.fragments.any { it is com.lordefen.doorface.view.fragment.BaseFRFragment } })
        val sp = AppHost.app.getSharedPreferences("DoorFace", Context.MODE_PRIVATE)
        val external = Environment.getExternalStorageDirectory()

        // J14a status replies
        assertEquals(listOf(""), push(JPushType.QUERYCARD601))
        assertEquals(listOf(""), push(JPushType.UPLOADSYNCRECORD605))
        assertEquals(listOf("成功"), push(JPushType.TEST612))
        // Compared as one literal string, full-width punctuation included.
        val option = "shop_id:4，brakemachine_no:A01,equip_type：1，阀值:80.0,inner_outer:1,living_count:1,validate_count:1,低阀值:80.0"
        assertEquals(listOf(option), push(JPushType.QUERYOPTION606))
        // J14f
        assertEquals(listOf<String>(), push(JPushType.UPDATEMARKDB, count = 0))
        assertEquals(listOf("清除小库成功:0"), push(JPushType.CLEARMARKDB))
        // The update push was m5. Once the clear push after it has been answered, m5 must still
        // have no reply.
        assertEquals(listOf<String>(), replies("m5"))
        // J14d one member by card number
        assertEquals(listOf("下载单个模板成功10001"), push(JPushType.SYNCFEATURE602, "10001"))
        // The single-member sync must have reached the server's `SyncByCardNo` path with this card
        // number.
        assertTrue(server.requests.any { it["_path"]!!.endsWith("SyncByCardNo") && it["card_no"] == "10001" })

        // J14b settings, stored
        assertEquals(listOf("比分设置成功:85.0"), push(JPushType.SETSCORE611, "85"))
        assertEquals(listOf("最低比分设置成功:70.0"), push(JPushType.SETSECSCORE, "70"))
        assertEquals(85f, ArcConfigManager.score)
        assertEquals(listOf("成功:3"), push(JPushType.LIVETHRESHOLD613, "3"))
        assertEquals(listOf("成功:0"), push(JPushType.MATCHTHRESHOLD614, "0"))
        assertEquals(listOf("切换成功:当前为在线"), push(JPushType.CHANGEMATCHMODEL, "2"))
        assertEquals(listOf("设置摄像头成功:-1"), push(JPushType.CHANGECAMERA, ""))
        assertEquals(listOf("设置搜索源成功:服务器"), push(JPushType.CHANGEFACESEARCH, "2"))
        assertEquals(listOf("数据库清理成功"), push(JPushType.CLEARDB608))
        // Values stored by the pushes above, read with -1 as the default so a missing key shows
        // up.
        assertEquals(listOf(85, 70, 3, 2, 2, 1), listOf("Score", "SecScore", "liveBaseLine", "matchModel", "searchOrigin", "syncPage").map { sp.getInt(it, -1) })
        assertFalse(sp.getBoolean("syncComplete", true))
        // Kept to compare with the answer after the restart.
        val settings = push(JPushType.QUERYOPTION606)

        // J14c uploads
        val day = SimpleDateFormat("yyyyMMdd").format(Date())
        val url = push(JPushType.UPLOADRECORD603, day)[0]!!
        // The reply is an object URL; the object key is the part after "/ocmlog/", in the ocmlog
        // bucket.
        val zip = ZipInputStream(server.getObject("ocmlog", url.substringAfter("/ocmlog/")).inputStream())
        assertTrue(zip.nextEntry.name.startsWith(day))
        val db = File(external, "Android/data/com.lordefen.doorface/files/databases/DoorFace.db")
        db.parentFile!!.mkdirs()
        // A small database file at the path `UPLOADDB604` uploads from.
        db.writeText("db")
        assertEquals(listOf("本地数据库上传成功"), push(JPushType.UPLOADDB604))
        // Uploaded under "4_", followed by the day and the file name.
        assertEquals("db", String(server.getObject("ocmlog", "4_${day}DoorFace.db")))
        File(external, "DCIM").mkdirs()
        File(external, "DCIM/door.jpg").writeText("jpg")
        // Two replies whose order isn't fixed, so they are compared as sets.
        assertEquals(setOf("成功", "图片重传成功:door.jpg"), push(JPushType.UPLOADPIC610, "door.jpg", 2).toSet())
        assertEquals("jpg", String(server.getObject("ocmlog", "door.jpg")))
        // A name with no matching picture gets the failure reply instead.
        assertEquals(setOf("成功", "../x.jpg图片重传失败"), push(JPushType.UPLOADPIC610, "../x.jpg", 2).toSet())

        // J14e install and restart
        val apk = BackendServer.objectUrl("ocmapp", "gp8/gp8-231201.apk")
        assertEquals(listOf("成功:"), push(JPushType.UPDATEAPK, apk))
        var install: Intent? = null
        AppHost.pump(20000) {
            // Each pass drains the started activities and keeps the first VIEW intent found.
            install = generateSequence { shadowOf(AppHost.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } ?: install
            install != null
        }
        // The APK is saved in external storage as DownLoad/coach.apk and opened from there by file
        // URI.
        assertEquals("file://$external/DownLoad/coach.apk", install!!.dataString)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The saved file must equal the server object byte for byte.
        assertTrue(server.getObject("ocmapp", "gp8/gp8-231201.apk").contentEquals(File(external, "DownLoad/coach.apk").readBytes()))
        // The restart count before the push, so a new restart can be detected.
        val restarts = AppHost.restarts
        assertEquals(listOf("成功"), push(JPushType.RESTART609))
        assertTrue(AppHost.pump(60000) { AppHost.restarts > restarts })
        // the settings read back at the start
        assertEquals(settings, push(JPushType.QUERYOPTION606))
        assertEquals(85f, ArcConfigManager.score)
        assertEquals(listOf("配置清理成功"), push(JPushType.CLEAROPTION607))
        // Clearing the options removes the stored keys, `liveBaseLine` among them.
        assertFalse(sp.contains("liveBaseLine"))
    }
}
