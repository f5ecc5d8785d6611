/*
 * Checks the app update flow against the backend. The automatic check at launch sends the
 * installed version, the app name and the MAC, finds a newer build and offers it in a dialog.
 * Confirming downloads the APK and starts an install view intent whose file must match the
 * backend's object. After the backend's version is set to the installed one, a manual check from
 * the version label answers with the no-new-version toast.
 */
package com.lordefen.doorface.view

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.lordefen.doorface.R
import com.pelvono.serverapi.data.ApiConfig
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @Test
    fun newerVersionIsDownloadedElseNoneIsSaid() = AppHost.withServer { server ->
        activatedEarlier()
        AppHost.launch()
        // the silent check at the start finds gp8 231201-8inch on the server
        assertTrue(AppHost.pump(30000) { ShadowAlertDialog.getLatestAlertDialog() != null })
        val query = server.callbacks.first { it["type"] == "AppUpdate" }
        // The query carries the installed version, the app name and the MAC address.
        assertEquals(listOf("231107-8inch", "gp8", ApiConfig.macAddr), listOf("version", "name", "addr").map { query[it] })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否升级到231201-8inch版本？", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        AppHost.pump(30000) {
            // Drains the started activities on each pump and keeps the last ACTION_VIEW intent,
            // since other starts may come before it.
            install = generateSequence { shadowOf(AppHost.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } ?: install
            install != null
        }
        // The file at the intent's data path must equal the APK stored under gp8/gp8-231201.apk.
        assertTrue(server.getObject("ocmapp", "gp8/gp8-231201.apk").contentEquals(File(install!!.data!!.path!!).readBytes()))
        // by hand, with this version the newest
        server.apps[0].addProperty("version", "231107-8inch")
        AppHost.activity.findViewById<View>(R.id.tvVersion).performClick()
        // The manual check now finds no newer version and says so in a toast.
        AppHost.pump(30000) { ShadowToast.getTextOfLatestToast() == "没有新版本" }
        assertEquals("没有新版本", ShadowToast.getTextOfLatestToast())
    }
}
