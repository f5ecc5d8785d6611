/*
 * Drives delay reporting through a script that plays the device's ping and answers for each host
 * from files in a temp folder. A test sets a host's delay by writing a number into the file named
 * after that host, and makes the host unreachable by deleting that file. One test watches the
 * app's delay label move through its three states and the warning toast. The other starts the
 * server library's check service, catches its broadcast, and checks that the largest delay is sent
 * and that each host's delay is logged.
 */
package com.lordefen.doorface.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import com.lordefen.doorface.R
import com.pelvono.serverapi.service.CheckNetService as LibraryCheckNet
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class NetworkWatchTest {
    /** The device's ping, played by the host: a host answers with the average its file in the returned folder holds. */
    private fun ping(): File {
        val dir = Files.createTempDirectory("ping").toFile()
        val ping = File(dir, "ping")
        // The script gets the host as its third argument: if a file of that name exists, it prints
        // a summary line with the file's contents as the average, otherwise it prints nothing.
        ping.writeText("#!/bin/sh\n[ -f \"$dir/\$3\" ] && echo \"rtt min/avg/max/mdev = 0.1/\$(cat \"$dir/\$3\")/0.2/0.0 ms\"\n")
        ping.setExecutable(true)
        // Publishes the script's path under doorface.ping for the code under test to run.
        System.setProperty("doorface.ping", ping.path)
        return dir
    }

    @Test
    fun slowOrUnreachableHostsAreShown() {
        val dir = ping()
        val s3 = File(dir, "s3.cn-north-1.amazonaws.com.cn")
        s3.writeText("900.5")
        activatedEarlier()
        AppHost.launch()
        val label = AppHost.activity.findViewById<TextView>(R.id.tvDelay)
        fun shows(text: String) {
            // Waits up to 15 s, then asserts anyway, so that a timeout fails showing the text
            // actually on the label.
            AppHost.pump(15000) { label.text == text }
            assertEquals(text, label.text.toString())
        }
        // An average of 900.5 ms to the storage host gives the poor label and the network warning
        // toast.
        shows("网络：差")
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast())
        // With no file the script prints nothing, and the label turns to unavailable.
        s3.delete()
        shows("网络：不可用")
        // An average of 0.045 ms brings back the clear label.
        s3.writeText("0.045")
        shows("网络：通畅")
    }

    @Test
    fun theServerLibrarysWatchBroadcastsTheLargestDelayItMeasured() {
        val dir = ping()
        File(dir, "aip.baidubce.com").writeText("120.7")
        File(dir, "s3.cn-north-1.amazonaws.com.cn").writeText("300.2")
        val app = RuntimeEnvironment.getApplication()
        val delays = mutableListOf<Int>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { delays += intent.getIntExtra(LibraryCheckNet.delayParam, 0) }
        }, IntentFilter(LibraryCheckNet.checkBroadCastTAG))
        app.startService(Intent(app, LibraryCheckNet::class.java))
        assertTrue(AppHost.pump(20_000) { delays.isNotEmpty() })
        app.stopService(Intent(app, LibraryCheckNet::class.java))
        // Waits for the dispatcher thread to end after stop, so that it cannot keep running into
        // later tests.
        assertTrue(AppHost.pump(10_000) { Thread.getAllStackTraces().keys.none { it.name == "CheckNetServiceDispatcher" } })
        // The extra is an int: 300.2 is the larger of the two averages and arrives as 300.
        assertEquals(300, delays[0])
        // The first host has no file and is logged as -1 ms; the others appear with fractions
        // dropped, e.g. 120.7 as 120.
        assertTrue(ShadowLog.getLogsForTag(LibraryCheckNet.TAG).any { "示例科技(-1 ms)  百度(120 ms)  亚马逊(300 ms)" in it.msg })
    }
}
