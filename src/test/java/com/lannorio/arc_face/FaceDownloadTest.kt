/*
 * Checks that `ArcDownloadFaceService` is not held up by a face that still has a file in
 * `downloadingDir`. Face B gets such a file before the first start, and face C, added later, must
 * still be downloaded after a second start. A local HTTP server answers every path with the same
 * JPEG, and each face's URL points to it.
 */
package com.lannorio.arc_face

import android.graphics.Bitmap
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.realm.ArcFaceModel
import com.lannorio.arc_face.realm.RealmManager
import com.lannorio.arc_face.service.ArcDownloadFaceService
import com.sun.net.httpserver.HttpServer
import host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FaceDownloadTest {
    @Test
    fun aFaceStillMarkedAsDownloadingDoesNotHoldBackLaterStarts() {
        await<Unit> { done -> ArcFaceManager.clearAllFaces { done(Unit) } }
        val picture = ByteArrayOutputStream().also { Faces.picture(3).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // any host serves the face pictures at their URLs
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        host.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, picture.size.toLong())
            exchange.responseBody.use { it.write(picture) }
        }
        host.start()
        fun face(no: String) = RealmManager.newRealm.run {
            executeTransaction { it.copyToRealmOrUpdate(ArcFaceModel().apply { face_no = no; card_no = no; face = "http://127.0.0.1:${host.address.port}/$no" }) }
            close()
        }
        fun downloaded(no: String) = AppHost.pump(20_000) { File(ArcFaceManager.downloadDir, no).exists() }
        face("B")
        // An empty file named B in `downloadingDir` marks B as still downloading.
        File(ArcFaceManager.downloadingDir, "B").apply { parentFile!!.mkdirs() }.createNewFile()
        ArcDownloadFaceService.start(AppHost.app)
        // Lets the first start run for two seconds before C exists.
        AppHost.pump(2_000)
        face("C")
        ArcDownloadFaceService.start(AppHost.app)
        assertTrue(downloaded("C"))
        host.stop(0)
    }
}
