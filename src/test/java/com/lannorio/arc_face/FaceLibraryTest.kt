/*
 * Registers face pictures for one member through `ArcFaceRegisterHandler` and checks searches of
 * the library. The member's own face must score at or over `ArcConfigManager.score` and another
 * face must not. Each match must carry the feature of the face it matched, and deleting the member
 * must empty the results. `search` waits for any running search to finish before starting its own.
 */
package com.lannorio.arc_face

import android.graphics.Bitmap
import com.lannorio.arc_face.manager.ArcConfigManager
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.manager.ArcFaceRegisterHandler
import com.lannorio.arc_face.model.CompareResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceLibraryTest {
    private fun search(seed: Int): CompareResult? {
        waitFor { !ArcFaceManager.isProcessing }
        return await { done -> ArcFaceManager.getTopOfFaceLib(Faces.feature(Faces.picture(seed)), done) }
    }

    @Test
    fun registeredPictureIsFoundAboveThresholdAndAnotherIsNot() {
        Faces.onlyMember("A1", "a.jpg,b.jpg")
        // Shows registered faces over the member's two listed faces: 0 of 2 before any is
        // registered.
        assertEquals("人脸:0/2", ArcFaceManager.faceDisplayFormat())

        val picture = File(ArcFaceManager.downloadDir, "A1_1")
        picture.outputStream().use { Faces.picture(5).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ArcFaceRegisterHandler(ArcFaceManager.downloadDir).start(picture)
        // The handler removes the file once it has processed it, so this waits for registration.
        waitFor { !picture.exists() }
        // Reloads the face list so searches see the new feature.
        await<Unit> { done -> ArcFaceManager.initFaceList { done(Unit) } }
        assertEquals("人脸:1/2", ArcFaceManager.faceDisplayFormat())

        val found = search(5)!!
        assertEquals("A1", found.userName)
        assertTrue(found.similar * 100 >= ArcConfigManager.score)
        // Seed 6 is not registered yet, so the search gives either no match or one under the
        // threshold.
        assertTrue(search(6).let { it == null || it.similar * 100 < ArcConfigManager.score })

        // With both of the member's faces stored, each match carries the feature of the face it matched.
        val second = File(ArcFaceManager.downloadDir, "A1")
        second.outputStream().use { Faces.picture(6).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ArcFaceRegisterHandler(ArcFaceManager.downloadDir).start(second)
        waitFor { !second.exists() }
        await<Unit> { done -> ArcFaceManager.initFaceList { done(Unit) } }
        for ((seed, name) in listOf(5 to "A1_1", 6 to "A1")) {
            // Seed 5 was stored as A1_1 and seed 6 as A1; each search must return the bytes stored
            // under that name in `featureDir`.
            assertArrayEquals(File(ArcFaceManager.featureDir, name).readBytes(), search(seed)!!.faceFeature.featureData)
        }

        // Deleting by card number removes both A1 and A1_1, so the picture stored as A1_1 is no
        // longer found.
        ArcFaceManager.deleteFace("A1")
        assertNull(search(5))
    }
}
