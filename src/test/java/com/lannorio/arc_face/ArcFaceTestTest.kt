package com.lannorio.arc_face

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ArcFaceTestTest {
    @Test
    fun comparesPicturesAndFeatures() {
        val a = Faces.picture(1)
        val b = Faces.picture(2)
        ArcFaceTest.test(a, Faces.picture(1))
        ArcFaceTest.test(a, b)
        ArcFaceTest.test(a, Faces.feature(a))
        ArcFaceTest.test(Faces.feature(a), Faces.feature(b))
        val scores = ShadowLog.getLogsForTag("ArcFaceTest").map { it.msg }.filter { "比分" in it }
            .map { it.substringAfterLast(" ").toInt() }
        assertEquals(4, scores.size)
        assertTrue(scores.toString(), scores[0] >= 99 && scores[2] >= 99 && scores[1] < 50 && scores[3] < 50)
    }
}
