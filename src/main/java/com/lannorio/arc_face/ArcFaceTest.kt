/*
 * Compares faces with the ArcFace engine in three overloads: two bitmaps, a bitmap against a ready
 * feature, or two ready features. Each overload logs the similarity as a whole-number score. Each
 * call builds its own FaceEngine, initialises it in image mode with 0-degree orientation only, and
 * releases it in finally. Bitmaps are converted to BGR24 bytes and faces are detected in them. A
 * feature is then taken from the first detected face before the comparison. Every failure is
 * thrown as an Exception, caught in the same method and only printed, so callers get neither a
 * result nor an error back.
 */
package com.lannorio.arc_face

import android.graphics.Bitmap
import android.util.Log
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import com.pelvono.serverapi.data.ApiConfig
import com.lordefen.doorface.Utils.BitmapUtils

object ArcFaceTest {

    private const val TAG = "ArcFaceTest"

    fun test(bitmap1 : Bitmap, bitmap2 : Bitmap){
        // Without a context from ApiConfig the comparison is skipped silently, before any engine
        // is created.
        val context = ApiConfig.weakContext?.get() ?: return
        val faceEngine = FaceEngine()
        try {
            val code =
                faceEngine.init(context,
                    DetectMode.ASF_DETECT_MODE_IMAGE,
                    DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16,
                    5, 5)
            // A failed init is thrown into the catch, and unInit in finally still runs for this
            // engine.
            if (code != ErrorInfo.MOK){
                throw Exception("初始化失败: $code, ${this::class.java.simpleName}")
            }
            Log.e(TAG, "初始化成功: ${this::class.java.simpleName}")
            // Both images become BGR24 byte arrays to match the CP_PAF_BGR24 format passed to
            // detection and extraction, so width and height must describe those same bytes.
            val bytes1 = BitmapUtils.bitmapToBrg24(bitmap1)
            val bytes2 = BitmapUtils.bitmapToBrg24(bitmap2)

            val faceFeature1 = FaceFeature()
            val faceFeature2 = FaceFeature()
            val faceInfoList1 = mutableListOf<FaceInfo>()
            // 获取人脸1特征
            val detectFaces =
                faceEngine.detectFaces(bytes1, bitmap1.width, bitmap1.height, FaceEngine.CP_PAF_BGR24, faceInfoList1)
            // An image with no detected face counts as a failure even when the engine returns MOK.
            if (detectFaces!=ErrorInfo.MOK || faceInfoList1.isEmpty()){
                throw Exception("导出人脸1失败: $detectFaces, ${this::class.java.simpleName}")
            }
            // Only the first detected face is used, and any other faces in the picture are
            // ignored.
            val extractFaceFeature1 = faceEngine.extractFaceFeature(bytes1, bitmap1.width, bitmap1.height, FaceEngine.CP_PAF_BGR24, faceInfoList1.first(), faceFeature1)
            if (extractFaceFeature1!=ErrorInfo.MOK || faceInfoList1.isEmpty()){
                throw Exception("导出人脸特征码1失败: $extractFaceFeature1, ${this::class.java.simpleName}")
            }

            // 获取人脸2特征
            faceInfoList1.clear()
            // The list was cleared just above and is reused, so first() below refers to a face in
            // the second image.
            val detectFaces2 =
                faceEngine.detectFaces(bytes2, bitmap2.width, bitmap2.height, FaceEngine.CP_PAF_BGR24, faceInfoList1)
            if (detectFaces2!=ErrorInfo.MOK || faceInfoList1.isEmpty()){
                throw Exception("导出人脸2失败: $detectFaces2, ${this::class.java.simpleName}")
            }
            val extractFaceFeature2 = faceEngine.extractFaceFeature(bytes2, bitmap2.width, bitmap2.height, FaceEngine.CP_PAF_BGR24, faceInfoList1.first(), faceFeature2)
            if (extractFaceFeature2!=ErrorInfo.MOK || faceInfoList1.isEmpty()){
                throw Exception("导出人脸特征码2失败: $extractFaceFeature2, ${this::class.java.simpleName}")
            }

            // 人脸特征对比
            val faceSimilar = FaceSimilar()
            faceEngine.compareFaceFeature(faceFeature1, faceFeature2, faceSimilar)
            // The score is scaled by 100 and truncated, so a score of 0.8734 is logged as 87.
            Log.e(TAG, "test: 图片对比结束， 比分 ${(faceSimilar.score * 100).toInt()}")

        }catch (e : Throwable){
            e.printStackTrace()
        }finally {
            // Runs after success, after a thrown failure and after a failed init alike, so each
            // call frees its own engine.
            faceEngine.unInit()
        }
    }

    /**
     * Same flow as the two-bitmap overload, but the second side is a feature extracted elsewhere,
     * so only bitmap1 goes through detection and extraction.
     */
    fun test(bitmap1 : Bitmap, faceFeature : FaceFeature){
        val context = ApiConfig.weakContext?.get() ?: return
        val faceEngine = FaceEngine()
        try {
            val code =
                faceEngine.init(context,
                    DetectMode.ASF_DETECT_MODE_IMAGE,
                    DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16,
                    5, 5)
            if (code != ErrorInfo.MOK){
                throw Exception("初始化失败: $code, ${this::class.java.simpleName}")
            }
            Log.e(TAG, "初始化成功: ${this::class.java.simpleName}")
            val bytes1 = BitmapUtils.bitmapToBrg24(bitmap1)

            val faceFeature1 = FaceFeature()
            val faceInfoList1 = mutableListOf<FaceInfo>()
            // 获取人脸1特征
            val detectFaces =
                faceEngine.detectFaces(bytes1, bitmap1.width, bitmap1.height, FaceEngine.CP_PAF_BGR24, faceInfoList1)
            if (detectFaces!=ErrorInfo.MOK || faceInfoList1.isEmpty()){
                throw Exception("导出人脸1失败: $detectFaces, ${this::class.java.simpleName}")
            }
            val extractFaceFeature1 = faceEngine.extractFaceFeature(bytes1, bitmap1.width, bitmap1.height, FaceEngine.CP_PAF_BGR24, faceInfoList1.first(), faceFeature1)
            if (extractFaceFeature1!=ErrorInfo.MOK || faceInfoList1.isEmpty()){
                throw Exception("导出人脸特征码1失败: $extractFaceFeature1, ${this::class.java.simpleName}")
            }

            // 人脸特征对比
            val faceSimilar = FaceSimilar()
            faceEngine.compareFaceFeature(faceFeature1, faceFeature, faceSimilar)
            Log.e(TAG, "test: 图片-人脸对比结束， 比分 ${(faceSimilar.score * 100).toInt()}")

        }catch (e : Throwable){
            e.printStackTrace()
        }finally {
            faceEngine.unInit()
        }
    }

    /**
     * Does no image work: the engine is initialised only to run compareFaceFeature on the two
     * given features.
     */
    fun test(faceFeature1: FaceFeature, faceFeature : FaceFeature){
        val context = ApiConfig.weakContext?.get() ?: return
        val faceEngine = FaceEngine()
        try {
            val code =
                faceEngine.init(context,
                    DetectMode.ASF_DETECT_MODE_IMAGE,
                    DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16,
                    5, 5)
            if (code != ErrorInfo.MOK){
                throw Exception("初始化失败: $code, ${this::class.java.simpleName}")
            }
            Log.e(TAG, "初始化成功: ${this::class.java.simpleName}")
            // 人脸特征对比
            val faceSimilar = FaceSimilar()
            faceEngine.compareFaceFeature(faceFeature1, faceFeature, faceSimilar)
            Log.e(TAG, "test: 人脸-人脸对比结束， 比分 ${(faceSimilar.score * 100).toInt()}")

        }catch (e : Throwable){
            e.printStackTrace()
        }finally {
            faceEngine.unInit()
        }
    }
}
