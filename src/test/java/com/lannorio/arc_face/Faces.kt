package com.lannorio.arc_face

import android.graphics.Bitmap
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.realm.ArcMemberModel
import com.lannorio.arc_face.realm.RealmManager
import com.lordefen.doorface.Utils.BitmapUtils
import org.robolectric.RuntimeEnvironment
import java.util.Random

/** Test pictures: a 96 px face of 6 px blocks (shaded by seed, or flat) on a dark background. */
object Faces {
    fun picture(seed: Int, flat: Boolean = false): Bitmap {
        val random = Random(seed.toLong())
        val shades = IntArray(256) { if (flat) 200 else 120 + random.nextInt(130) }
        val pixels = IntArray(160 * 160) { i ->
            val x = i % 160 - 32
            val y = i / 160 - 32
            val v = if (x in 0 until 96 && y in 0 until 96) shades[y / 6 * 16 + x / 6] else 30
            (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        }
        return Bitmap.createBitmap(pixels, 160, 160, Bitmap.Config.ARGB_8888)
    }

    /** The picture as a camera's NV21 frame (grey: chroma 128). */
    fun nv21(bitmap: Bitmap): ByteArray {
        val bgr = BitmapUtils.bitmapToBrg24(bitmap)
        return ByteArray(bgr.size / 2) { i -> if (i < bgr.size / 3) bgr[i * 3 + 1] else 128.toByte() }
    }

    fun feature(bitmap: Bitmap): FaceFeature {
        val engine = FaceEngine()
        engine.init(RuntimeEnvironment.getApplication(), DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY, 16, 1, 5)
        val bgr = BitmapUtils.bitmapToBrg24(bitmap)
        val faces = mutableListOf<FaceInfo>()
        engine.detectFaces(bgr, bitmap.width, bitmap.height, FaceEngine.CP_PAF_BGR24, faces)
        return FaceFeature().also { engine.extractFaceFeature(bgr, bitmap.width, bitmap.height, FaceEngine.CP_PAF_BGR24, faces[0], it) }
    }
}

/** Empties the face library, then stores one member with the given face pictures. */
fun Faces.onlyMember(cardNo: String, faces: String) {
    await<Unit> { done -> ArcFaceManager.clearAllFaces { done(Unit) } }
    RealmManager.newRealm.apply {
        executeTransaction { it.copyToRealmOrUpdate(ArcMemberModel().apply { card_no = cardNo; face = faces }) }
        close()
    }
    ArcFaceManager.refreshFaceNum()
}

/** Starts an asynchronous call and waits (up to 20 s) for the value it calls back with. */
fun <T> await(start: ((T) -> Unit) -> Unit): T {
    val latch = java.util.concurrent.CountDownLatch(1)
    var value: Any? = null
    start { value = it; latch.countDown() }
    org.junit.Assert.assertTrue("no callback", latch.await(20, java.util.concurrent.TimeUnit.SECONDS))
    @Suppress("UNCHECKED_CAST")
    return value as T
}

/** Waits (up to 20 s) until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
