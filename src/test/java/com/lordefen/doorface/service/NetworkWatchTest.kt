package com.lordefen.doorface.service

import android.widget.TextView
import com.lordefen.doorface.R
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class NetworkWatchTest {
    @Test
    fun slowOrUnreachableHostsAreShown() {
        // the device's ping, played by the host: a host answers with the average its file holds
        val dir = Files.createTempDirectory("ping").toFile()
        val ping = File(dir, "ping")
        ping.writeText("#!/bin/sh\n[ -f \"$dir/\$3\" ] && echo \"rtt min/avg/max/mdev = 0.1/\$(cat \"$dir/\$3\")/0.2/0.0 ms\"\n")
        ping.setExecutable(true)
        System.setProperty("doorface.ping", ping.path)
        val s3 = File(dir, "s3.cn-north-1.amazonaws.com.cn")
        s3.writeText("900.5")
        AppHost.launch()
        val label = AppHost.activity.findViewById<TextView>(R.id.tvDelay)
        fun shows(text: String) {
            AppHost.pump(15000) { label.text == text }
            assertEquals(text, label.text.toString())
        }
        shows("网络：差")
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast())
        s3.delete()
        shows("网络：不可用")
        s3.writeText("0.045")
        shows("网络：通畅")
    }
}
