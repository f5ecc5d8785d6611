/*
 * Checks `ArcFaceTest`'s scoring on pictures and features from `Faces`, whose pictures depend only
 * on the seed. Also checks that the register services together register every file in the image
 * folder exactly once. Both results are read from the log, not from returned values.
 */
package com.lannorio.arc_face

import android.graphics.Bitmap
import android.os.Environment
import com.lannorio.arc_face.service.TestArcRegisterFaceIntentService
import host.AppHost
import host.activatedEarlier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArcFaceTestTest {
    @Test
    fun comparesPicturesAndFeatures() {
        val a = Faces.picture(1)
        val b = Faces.picture(2)
        // The same seed gives an identical picture, so a high score is expected.
        ArcFaceTest.test(a, Faces.picture(1))
        ArcFaceTest.test(a, b)
        ArcFaceTest.test(a, Faces.feature(a))
        ArcFaceTest.test(Faces.feature(a), Faces.feature(b))
        // Each scoring line contains "比分" and ends with the score; for example, a line ending "
        // 99" gives 99. The scores keep call order.
        val scores = ShadowLog.getLogsForTag("ArcFaceTest").map { it.msg }.filter { "比分" in it }
            .map { it.substringAfterLast(" ").toInt() }
        assertEquals(4, scores.size)
        // Entries 0 and 2 compare the same face and must reach 99, while entries 1 and 3 compare
        // different faces and must stay under 50. The list is printed on failure.
        assertTrue(scores.toString(), scores[0] >= 99 && scores[2] >= 99 && scores[1] < 50 && scores[3] < 50)
    }

    @Test
    fun theTwoTestRegisterServicesShareAnOddFolderWhole() {
        val app = RuntimeEnvironment.getApplication()
        activatedEarlier(app)
        val dir = File(Environment.getExternalStorageDirectory(), "ocm_arc_face/imgs").apply { mkdirs() }
        val names = listOf("t_a", "t_b", "t_c", "t_d", "t_e").map { "$it.png" }
        // Seeds 0 to 4 give five different faces, one per file.
        names.forEachIndexed { i, name -> File(dir, name).outputStream().use { Faces.picture(i).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        TestArcRegisterFaceIntentService.start(app) // it starts the second service as it is created
        // Takes the text between the first '_' and the full-width colon; for example,
        // "x_t_a.png：…特征码成功" yields "t_a.png". Sorting makes the order in which the two services
        // log irrelevant.
        fun registered() = ShadowLog.getLogs().filter { "特征码成功" in it.msg }.map { it.msg.substringBefore("：").substringAfter("_") }.sorted()
        AppHost.pump(20_000) { registered().size >= names.size }
        // An exact match with the sorted names fails both when a file is missed and when one is
        // registered twice.
        assertEquals(names, registered())
    }
}
