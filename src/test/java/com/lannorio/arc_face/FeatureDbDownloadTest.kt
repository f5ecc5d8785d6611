/*
 * Checks that `downloadDbUrl` fetches the zip at `ArcConfigManager.dbUrl` and unpacks it into
 * `featureDir`, and that the version becomes `syncNo`. The zip is built from one real feature file
 * named D1 and served from a local HTTP server.
 */
package com.lannorio.arc_face

import com.lannorio.arc_face.manager.ArcConfigManager
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lordefen.ocmlogger.ZipUtil
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FeatureDbDownloadTest {
    @Test
    fun featureDbZipIsDownloadedIntoTheFeatureFolder() {
        val app = RuntimeEnvironment.getApplication()
        ArcConfigManager.loadForSP(app)
        await<Unit> { done -> ArcFaceManager.clearAllFaces { done(Unit) } }
        val feature = Faces.feature(Faces.picture(7)).featureData
        val source = File(app.cacheDir, "D1").apply { writeBytes(feature) }
        val zip = File(app.cacheDir, "12.zip")
        // The zip holds one entry, D1, whose bytes the final check compares.
        ZipUtil().zip(listOf(source), zip.absolutePath)
        // any host serves the zip the upload left at its URL
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        host.createContext("/face_feature/12.zip") { exchange ->
            exchange.sendResponseHeaders(200, zip.length())
            exchange.responseBody.use { it.write(zip.readBytes()) }
        }
        host.start()
        ArcConfigManager.dbVersion = "12"
        ArcConfigManager.dbUrl = "http://127.0.0.1:${host.address.port}/face_feature/12.zip"
        // Reset so the wait below passes only after this download.
        ArcConfigManager.isDBDownloadDone = false
        ArcFaceManager.downloadDbUrl()
        waitFor { ArcConfigManager.isDBDownloadDone }
        host.stop(0)
        assertArrayEquals(feature, File(ArcFaceManager.featureDir, "D1").readBytes())
        // A `dbVersion` of "12" gives a `syncNo` of 12.
        assertEquals(12, ArcConfigManager.syncNo)
        // `ArcConfigManager` keeps these values for the whole process, so they are reset for the
        // tests that follow.
        ArcConfigManager.dbVersion = ""
        ArcConfigManager.syncNo = -1
    }
}
