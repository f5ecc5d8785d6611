/*
 * Opens `ArcRegisterActivity` the way `start` does, by replaying the intent it sends from a
 * launcher activity. It then checks the first state and counts the activity shows, and the
 * services it starts. The library holds one member with one face, so the count text shows a total
 * of 1.
 */
package com.lannorio.arc_face

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.lannorio.arc_face.service.ArcDownloadFaceService
import com.lannorio.arc_face.service.ArcRegisterFaceMasterService
import com.lannorio.arc_face.view.ArcRegisterActivity
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArcRegisterActivityTest {
    @Test
    fun openedByIntentItShowsTheRegistrationProgress() {
        val app = RuntimeEnvironment.getApplication()
        activatedEarlier(app)
        Faces.onlyMember("R1", "a.jpg")

        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The intent that `start` sends is captured and used to build the real activity.
        ArcRegisterActivity.start(launcher, Activity::class.java, Activity::class.java)
        val intent = shadowOf(launcher).nextStartedActivity
        val activity = Robolectric.buildActivity(ArcRegisterActivity::class.java, intent).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // Runs the main looper on each pass until the count text is filled.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); text(R.id.tvRegisterNum).isNotEmpty() }
        assertEquals("等待注册", text(R.id.tvState))
        assertEquals("注册：总人脸数（1）， 注册中（0）\n已注册（0）", text(R.id.tvRegisterNum))
        // Drains every started service until none is left. As a set, the check ignores repeats but
        // fails on any other service.
        val started = generateSequence { shadowOf(app).nextStartedService?.component?.className }.toSet()
        assertEquals(setOf(ArcRegisterFaceMasterService::class.java.name, ArcDownloadFaceService::class.java.name), started)
    }
}
