/*
 * Converts camera frames between YUV_420_888, NV21, Bitmap and packed BGR24 byte forms. A single
 * RenderScript context and YUV-to-RGB intrinsic, created by init, back nv21ToBitmap. Both
 * rotateNV21ToBitmap variants build on nv21ToBitmap, then rotate, optionally mirror and crop the
 * frame and re-decode it through JPEG with subsampling. The RenderScript allocations are shared
 * object state, so init must run before any NV21 conversion, and all callers reuse the same
 * buffers.
 */
package com.lordefen.doorface.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import android.util.Log
import com.guo.android_extend.image.ImageConverter
import java.io.ByteArrayOutputStream
import java.io.IOException

object BitmapUtils {
    /**
     * Set only by init; reading it before init throws UninitializedPropertyAccessException, so
     * nv21ToBitmap cannot run earlier.
     */
    private lateinit var rs: RenderScript
    private lateinit var yuvToRgbIntrinsic: ScriptIntrinsicYuvToRGB
    /**
     * Null means the allocations below must be built; init resets it so a new RenderScript context
     * gets fresh allocations.
     */
    private var yuvType: Type.Builder? = null
    private var rgbaType: Type.Builder? = null
    private var inAllocation: Allocation? = null
    private var outAllocation: Allocation? = null

    fun init(context: Context) {
        rs = RenderScript.create(context)
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
        yuvType = null
    }

    /**
     * Allocations are sized from the first call after init, using that call's nv21.size, width and
     * height, and then reused, so later calls are expected to pass frames of the same dimensions
     * until init runs again. The intrinsic writes RGBA into outAllocation, which is copied into a
     * new ARGB_8888 bitmap owned by the caller.
     */
    fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap {
        if (yuvType == null) {
            // A one-dimensional byte buffer holding the whole NV21 frame, for example 460800 bytes
            // for 640x480.
            yuvType = Type.Builder(rs, Element.U8(rs)).setX(nv21.size)
            inAllocation = Allocation.createTyped(rs, yuvType!!.create(), Allocation.USAGE_SCRIPT)
            rgbaType = Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height)
            outAllocation = Allocation.createTyped(rs, rgbaType!!.create(), Allocation.USAGE_SCRIPT)
        }
        inAllocation?.copyFrom(nv21)
        yuvToRgbIntrinsic.setInput(inAllocation)
        yuvToRgbIntrinsic.forEach(outAllocation)
        val bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        outAllocation?.copyTo(bmpout)
        return bmpout
    }

    private fun rotateNV21ToBitmap(
        nv21t: ByteArray,
        width: Int,
        height: Int,
        rotate: Float,
        mirror: Int = 0
    ): Bitmap {
        // Returns a reduced copy: the rotated bitmap is JPEG-encoded at quality 30 and decoded
        // with inSampleSize 2, so a 640x480 frame rotated 90 degrees comes back at about 240x320.
        return nv21ToBitmap(nv21t, width, height).run {
            val matrix = Matrix()
            matrix.setRotate(rotate)
            if (mirror == 1) {
                // postScale after setRotate applies the horizontal flip after the rotation.
                matrix.postScale(-1f, 1f)
            }
            val bitmap_new = Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, false)

            recycle()
            val baos = ByteArrayOutputStream()
            bitmap_new.compress(Bitmap.CompressFormat.JPEG, 30, baos)
            val bytes = baos.toByteArray()
            val opts = BitmapFactory.Options()
            opts.inSampleSize = 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }
    }

    /**
     * Crops a margin-padded region around cutRect from the converted frame, rotates and optionally
     * mirrors it, then round-trips it through JPEG at quality 100 with subsampling chosen from the
     * rotated width; the intermediate bitmaps are recycled and only the decoded result is
     * returned.
     */
    @Throws(IOException::class)
    fun rotateNV21ToBitmap(
        nv21: ByteArray,
        width: Int,
        height: Int,
        rotate: Float,
        mirror: Int = 0,
        cutRect: Rect
    ): Bitmap? {
        val source = nv21ToBitmap(nv21, width, height)
        val matrix = Matrix()
        matrix.setRotate(rotate)
        if (mirror == 1) {
            matrix.postScale(-1f, 1f)
        }

        // The crop is widened by 64 pixels left and right and 32 pixels above and below. A
        // negative left or top is clamped to 0, and the overshoot is kept in picW or picH to
        // shrink the size. Example: cutRect left 40 and right 200 give left -24, picX 0, picW -24
        // and newWidth 160 + 128 - 24 = 264.
        val left = cutRect.left - 2 * 32
        val top = cutRect.top - (2 * 16)
        val picX = if (left < 0) 0 else left
        val picY = if (top < 0) 0 else top
        val picW = if (left < 0) left else 0
        val picH = if (top < 0) top else 0

        val newWidth = cutRect.right - cutRect.left + (2 * 2 * 32) + picW
        val newHeight = cutRect.bottom - cutRect.top + (2 * 2 * 16) + picH
        // The crop size is cut back so it ends at the frame edge; with width 640, picX 400 and
        // newWidth 300 the crop is 240 wide.
        val bitmap = Bitmap.createBitmap(
            source,
            picX,
            picY,
            if (newWidth + picX > width) width - picX else newWidth,
            if (newHeight + picY > height) height - picY else newHeight
        )
        val bitmap_new = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)

        val baos = ByteArrayOutputStream()
        // 这里压缩可以控制图片大小
        bitmap_new.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val bytes = baos.toByteArray()
        val opts = BitmapFactory.Options()
        // Wider rotated crops are decoded smaller. A 400-pixel-wide crop is sampled by 4 to about
        // 100, a 250-wide one by 2 to 125, and a crop 200 wide or narrower stays full size.
        opts.inSampleSize = when {
            bitmap_new.width > 300 -> 4
            bitmap_new.width > 200 -> 2
            else -> 1
        }
        baos.close()
        bitmap.recycle()
        bitmap_new.recycle()
        source.recycle()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)

    }

    /**
     * Three bytes per pixel, blue first: the engine's CP_PAF_BGR24 for the bitmap's width and height.
     */
    fun bitmapToBrg24(bitmap: Bitmap): ByteArray {
        // Each ARGB pixel int gives its low byte (blue), then green, then red, and alpha is
        // dropped; 0xFF112233 becomes 0x33, 0x22, 0x11.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bgr24 = ByteArray(pixels.size * 3)
        pixels.forEachIndexed { i, p ->
            bgr24[i * 3] = p.toByte()
            bgr24[i * 3 + 1] = (p shr 8).toByte()
            bgr24[i * 3 + 2] = (p shr 16).toByte()
        }
        return bgr24
    }

    private fun getNv21(bitmap: Bitmap): ByteArray {
        // NV21 needs width*height luma bytes plus half as many interleaved chroma bytes, for
        // example 460800 for 640x480.
        val nv21e = ByteArray(bitmap.width * bitmap.height * 3 / 2)
        val imageConverter = ImageConverter()
        // 2050: NV21
        imageConverter.initial(bitmap.width, bitmap.height, 2050)
        // The buffer is returned whether or not convert succeeds; success is only logged.
        if (imageConverter.convert(bitmap, nv21e)) {
            Log.e("TAG", "convert ok!")
        }

        imageConverter.destroy()
        return nv21e
    }

    /**
     * Copies a YUV_420_888 image into a tightly packed NV21 array, dropping row and pixel stride
     * padding, and wraps it in a YuvImage with default strides. Any other format throws
     * IllegalArgumentException.
     */
    fun toYuvImage(image: Image): YuvImage? {
        if (image.format != ImageFormat.YUV_420_888) {
            throw IllegalArgumentException("Invalid image format")
        }

        val width = image.width
        val height = image.height

        // 过量 y，u 大小
        val rowStripY: Int
        val rowStripU: Int

        // Y, U, V plane buffers
        val planeY = image.planes[0]
        val planeU = image.planes[1]
        val planeV = image.planes[2]
        val bufferY = planeY.buffer
        val bufferU = planeU.buffer
        val bufferV = planeV.buffer
        // 过量的数据 buffer 用于去除 YUV_420_888 中额外的 padding 数据
        val nv21 = ByteArray((width * height * 1.5f).toInt())
        // 首先，将 Y 写入 buffer
        rowStripY = planeY.rowStride
        // nv21 写入位置
        var offset = 0
        val pixelStrideY = planeY.pixelStride
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Y samples are addressed with the plane's own strides, so padding at the end of
                // each row is skipped.
                nv21[offset++] = bufferY.get(row * rowStripY + col * pixelStrideY)
            }
        }

        // 其次，将 U，V 交错存入 buffer（U、V 使用相同的 stride）
        rowStripU = planeU.rowStride
        val pixelStrideU = planeU.pixelStride
        // Chroma is subsampled 2x2, so a 640x480 image adds 240 rows of 320 pairs (153600 bytes)
        // after 307200 luma bytes. V is written before U to match NV21 pair order, and the V plane
        // is addressed with the U plane's strides.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                val uvIndex = row * rowStripU + col * pixelStrideU
                nv21[offset++] = bufferV.get(uvIndex)
                nv21[offset++] = bufferU.get(uvIndex)
            }
        }

        return YuvImage(nv21, ImageFormat.NV21, width, height, null)

    }
}
