/*
 * Launches the activated app with the backend answering and waits for a recognition screen. It
 * then blanks the clock and date views and hands a time-tick broadcast straight to each receiver
 * registered for that action. Finally it checks that both views are filled again. Because the
 * views are blanked first, a pass can only come from the tick's refresh.
 */
package com.lordefen.doorface.receiver

import android.content.Intent
import android.widget.TextView
import com.lordefen.doorface.R
import com.lordefen.doorface.view.fragment.BaseFRFragment
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TimeTickReceiverTest {
    private fun text(id: Int) = AppHost.activity.findViewById<TextView>(id).text.toString()

    @Test
    fun clockTickRefreshesClockAndDate() {
        AppHost.withServer {
            activatedEarlier()
            AppHost.launch()
            // Pumps up to 60 s for a BaseFRFragment, so the start is complete and the header views
            // exist before the tick.
            assertTrue(AppHost.pump(60_000) { AppHost.activity.supportFragmentManager.fragments.any { it is BaseFRFragment } })
            // Emptying both views means any text seen afterwards was written by the tick.
            AppHost.activity.findViewById<TextView>(R.id.tvClock).text = ""
            AppHost.activity.findViewById<TextView>(R.id.tvDate).text = ""
            // the receiver reboots the terminal on the midnight tick: never send that one here
            while (Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) == 0 && get(Calendar.MINUTE) == 0 }) Thread.sleep(1000)
            // the system's tick, delivered as Android does: to the receiver with the activity that registered it
            shadowOf(AppHost.app).registeredReceivers.filter { it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) }
                .forEach { it.broadcastReceiver.onReceive(AppHost.activity, Intent(Intent.ACTION_TIME_TICK)) }
            // The clock must hold two digits, a colon and two digits, e.g. 09:05.
            assertTrue(text(R.id.tvClock).matches(Regex("\\d\\d:\\d\\d")))
            assertTrue(text(R.id.tvDate).isNotEmpty())
        }
    }
}
