/*
 * Checks LivenessHelper on face 3, once as a live picture and once as a flat print, after
 * activating the engine for the application. Both init overloads must report success through the
 * shared callback before any check runs. The frame checks use 160x160 NV21 frames, and the IR
 * feature comparison must match face 3 but not face 4.
 */
package com.lordefen.liveness_check

import com.arcsoft.face.FaceFeature
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.lannorio.arc_face.Faces
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LivenessHelperTest {
    private val results = mutableListOf<String>()
    private val callback = object : LivenessHelper.InitCallback {
        override fun onSuccess() { results += "ok" }
        override fun onFail(msg: String) { results += msg }
    }

    @Test
    fun liveFaceIsToldApartFromFlatPictureInRgbAndIrFrames() {
        val app = RuntimeEnvironment.getApplication()
        activatedEarlier(app)
        val live = Faces.nv21(Faces.picture(3))
        val flat = Faces.nv21(Faces.picture(3, flat = true))
        val helper = LivenessHelper()
        helper.init(app, 0.5f, callback)
        helper.init(app, 0.5f, DetectFaceOrientPriority.ASF_OP_0_ONLY, callback)
        // Each init call adds one entry, so two "ok" entries mean both overloads succeeded.
        assertEquals(listOf("ok", "ok"), results)
        // check is true only for the live frame, and isPic gives 1 for live and 0 for flat.
        assertEquals(listOf(true, false), listOf(helper.check(live, 160, 160), helper.check(flat, 160, 160)))
        assertEquals(listOf(1, 0), listOf(helper.isPic(live, 160, 160), helper.isPic(flat, 160, 160)))
        // checkDFIr is false for the flat frame and true for the live one.
        assertEquals(listOf(false, true), listOf(helper.checkDFIr(flat, 160, 160), helper.checkDFIr(live, 160, 160)))
        assertEquals(true, helper.compareFaceFeatureIR(Faces.feature(Faces.picture(3))))
        assertEquals(false, helper.compareFaceFeatureIR(Faces.feature(Faces.picture(4))))
    }
}
