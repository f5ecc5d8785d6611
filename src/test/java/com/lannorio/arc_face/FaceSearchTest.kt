/*
 * Checks that `getTopOfFaceLib` still calls back, with null, for a library of 2001 entries named
 * M0 to M2000 once `ApiConfig.weakContext` has been cleared. It also checks that processing then
 * ends.
 */
package com.lannorio.arc_face

import com.arcsoft.face.FaceFeature
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.model.CompareResult
import com.lannorio.arc_face.model.FaceRegisterInfo
import com.pelvono.serverapi.data.ApiConfig
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Its own class, so that no earlier search in this process has started a search engine. */
@RunWith(RobolectricTestRunner::class)
class FaceSearchTest {
    @Test
    fun aLargeLibraryWhoseSearchEnginesAllFailAnswersNoMatch() {
        ApiConfig.weakContext?.clear()
        // Eight-byte all-zero features; the search itself uses a default `FaceFeature`.
        ArcFaceManager.faceRegisterInfoList.addAll(List(2001) { FaceRegisterInfo(ByteArray(8), "M$it") })
        assertNull(await<CompareResult?> { done -> ArcFaceManager.getTopOfFaceLib(FaceFeature(), done) })
        // Waits for the search to finish so it is not still running when the test ends.
        waitFor { !ArcFaceManager.isProcessing }
    }
}
