/*
 * Exercises the main screen's start sequence and header controls. Each test seeds shared
 * preferences or the Realm face store, then launches the app through AppHost, inside withServer
 * when backend calls must be answered. It then pumps the main looper until a header text or a
 * shown fragment reaches the expected state. The tests cover the permission request before the
 * init screen, the stop at the face-engine licence check without activation, registration retrying
 * until the backend answers, stored faces cleared on a shop change, and taps on the header views.
 */
package com.lordefen.doorface.view

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import com.lannorio.arc_face.realm.ArcFaceModel
import com.lannorio.arc_face.realm.RealmManager
import com.lordefen.doorface.R
import com.lordefen.doorface.view.fragment.ArcRegisterFragment
import com.lordefen.doorface.view.fragment.BaseFRFragment
import com.lordefen.doorface.view.fragment.InitFragment
import com.lordefen.liveness_check.LivenessHelper
import com.pelvono.serverapi.data.ApiConfig
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = AppHost.app
    private fun text(id: Int) = AppHost.activity.findViewById<TextView>(id).text.toString()
    private fun shown(type: Class<*>) = AppHost.activity.supportFragmentManager.fragments.any { type.isInstance(it) }
    /**
     * The preferences file is named by the app_name string; the tests seed and read keys such as
     * terminal, shop_name, shop_id and openLog in it.
     */
    private fun prefs() = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE)

    @Test
    fun startScreenShowsHeaderAndAsksForPermissionsBeforeInit() {
        prefs().edit().putString("terminal", "T9").putString("shop_name", "Gym X").commit()
        activatedEarlier()
        // grant = false leaves runtime permissions ungranted, so the request itself can be
        // inspected.
        val activity = AppHost.launch(grant = false)
        assertEquals("终端号：T9", text(R.id.tvPointId))
        assertEquals("Gym X", text(R.id.tvGymName))
        assertEquals("1.0", text(R.id.tvVersion))
        assertTrue(text(R.id.tvClock).matches(Regex("\\d\\d:\\d\\d")))
        // A custom clock font must have replaced the default typeface.
        assertNotEquals(Typeface.DEFAULT, activity.findViewById<TextView>(R.id.tvClock).typeface)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.CAMERA in asked)
        // Init must not start while the permission answer is still pending.
        assertTrue(!shown(InitFragment::class.java))

        shadowOf(app).grantPermissions(*asked)
        // Grants in the shadow first so that permission checks made inside the callback see the
        // grant, then replays the result with request code 1.
        activity.onRequestPermissionsResult(1, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        AppHost.pump(500)
        assertTrue(shown(InitFragment::class.java))
    }

    @Test
    fun withNoActivationTheStartStopsAtTheLicenceCheck() = AppHost.withServer { server ->
        AppHost.launch()
        // Without activatedEarlier, the licence check fails and the status text starts with the
        // failure message.
        assertTrue(AppHost.pump(10_000) { text(R.id.tvState).startsWith("激活虹软引擎失败") })
        val loading = AppHost.activity.findViewById<ImageView>(R.id.ivLoading)
        // The loading image is switched to the g2 drawable.
        assertEquals(R.drawable.g2, shadowOf(loading.drawable).createdFromResId)
        AppHost.pump(2_000)
        // After two more seconds, no request path ends in /register: the start never reached
        // registration.
        assertTrue(server.requests.none { it["_path"]!!.lowercase().endsWith("/register") })
        var answer = ""
        // The liveness engine lacks the same activation, so its init must fail as well.
        LivenessHelper().init(app, 0.5f, object : LivenessHelper.InitCallback {
            override fun onSuccess() { answer = "ok" }
            override fun onFail(msg: String) { answer = msg }
        })
        assertTrue(answer, answer.startsWith("初始化失败"))
    }

    @Test
    fun registrationRetriesUntilTheServerAnswers() {
        activatedEarlier()
        AppHost.launch()
        // With no backend answering, the point id shows the MAC address and a status text is set
        // while registration keeps retrying.
        assertTrue(AppHost.pump(20_000) { text(R.id.tvPointId) == ApiConfig.macAddr })
        assertTrue(AppHost.activity.findViewById<TextView>(R.id.tvState).text.isNotEmpty())
        AppHost.withServer {
            // Once the backend answers, the retry succeeds, and the backend's shop name and
            // terminal number A01 appear.
            assertTrue(AppHost.pump(20_000) { text(R.id.tvGymName) == "Stand-in Gym" })
            assertEquals("终端号：A01", text(R.id.tvPointId))
            assertTrue(AppHost.pump(20_000) { shown(ArcRegisterFragment::class.java) })
            // The system makes the screen again, and the fragments it shows, with no arguments.
            AppHost.current.recreate()
            assertTrue(AppHost.pump(20_000) { shown(ArcRegisterFragment::class.java) })
        }
    }

    @Test
    fun aChangedShopClearsTheStoredFaces() {
        // A stored shop id of 99 differs from the backend's shop 4, and this difference triggers
        // the clearing.
        prefs().edit().putString("shop_id", "99").commit()
        RealmManager.newRealm.run {
            // Seeds a face record that the shop change must delete.
            executeTransaction { it.copyToRealmOrUpdate(ArcFaceModel().apply { face_no = "OLD"; card_no = "OLD" }) }
            close()
        }
        AppHost.withServer {
            activatedEarlier()
            AppHost.launch()
            assertTrue(AppHost.pump(30_000) { text(R.id.tvGymName) == "Stand-in Gym" })
            assertEquals("4", prefs().getString("shop_id", ""))
            assertNull(RealmManager.newRealm.where(ArcFaceModel::class.java).equalTo("face_no", "OLD").findFirst())
        }
    }

    @Test
    fun headerGestures() {
        activatedEarlier()
        val activity = AppHost.launch()
        // With no rk launcher activity installed, tapping the point id shows the no_app toast.
        activity.findViewById<TextView>(R.id.tvPointId).performClick()
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
        val rk = ComponentName("com.android.rk", "com.android.rk.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(rk)
        shadowOf(app.packageManager).addIntentFilterForActivity(rk, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        Thread.sleep(1100)
        activity.findViewById<TextView>(R.id.tvPointId).performClick()
        assertEquals("com.android.rk", shadowOf(activity).nextStartedActivity.`package`)

        // open is the opposite of the stored flag, so the test holds whichever way it starts:
        // three date taps flip openLog and toast the new state.
        val open = !prefs().getBoolean("openLog", false)
        repeat(3) { activity.findViewById<TextView>(R.id.tvDate).performClick() }
        assertEquals(app.getString(if (open) R.string.open_log else R.string.close_log), ShadowToast.getTextOfLatestToast())
        assertEquals(open, prefs().getBoolean("openLog", !open))
        // Three taps on the clock open the system settings.
        repeat(3) { activity.findViewById<TextView>(R.id.tvClock).performClick() }
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        AppHost.withServer { server ->
            activity.findViewById<TextView>(R.id.tvVersion).performClick()
            assertTrue(AppHost.pump(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
            assertTrue(server.getCallbacks().any { it["type"] == "AppUpdate" })
        }
    }
}
