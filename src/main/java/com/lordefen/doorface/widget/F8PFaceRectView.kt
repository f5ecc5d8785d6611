/*
 * Draws corner-bracket outlines over face rectangles, mapping each rectangle from a rotated camera
 * frame into view pixels. setFaceInfo replaces the list on a background thread and stores scale
 * ratios taken from the view size and the frame size; the add and clear methods change the list
 * directly. Every change calls postInvalidate, and onDraw then scales, rotates by 90 degrees and
 * strokes the four corners of each rectangle.
 */
package com.lordefen.doorface.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.lannorio.arc_face.ArcFaceHelper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class F8PFaceRectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) :
    View(context, attrs) {

    /**
     * Copy-on-write list, so onDraw walks a snapshot while the worker thread in setFaceInfo clears
     * and refills it.
     */
    private val faceRectList = CopyOnWriteArrayList<Rect>()
    var color: Int = Color.parseColor("#09c1fd")



    /**
     * Multipliers from frame coordinates to view pixels, set only by setFaceInfo; until then
     * rectangles are drawn unscaled.
     */
    var wRatio = 1F
    var hRatio = 1F

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (faceRectList.isEmpty())
            return

        for (f in faceRectList) {
            f ?: continue
            val onlyRect = Rect()
            onlyRect.left = (f.left * wRatio).roundToInt()
            onlyRect.right = (f.right * wRatio).roundToInt()
            onlyRect.top = (f.top * hRatio).roundToInt()
            onlyRect.bottom = (f.bottom * hRatio).roundToInt()

            // Rotate the scaled rectangle by 90 degrees to match the view orientation
            val rect = Rect()
            rect.left = onlyRect.top
            rect.right = onlyRect.bottom
            // Frame x becomes view y measured up from the bottom, so top ends up below bottom:
            // with height 800 and scaled left 100 and right 200, top becomes 700 and bottom 600.
            rect.top = height - onlyRect.left
            rect.bottom = height - onlyRect.right

            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2F
            paint.color = ArcFaceHelper.renderColor



            val path = Path()

            // Each corner arm is a quarter of its side; rect.height() is negative after the
            // rotation, so the vertical arms still point inward, e.g. top 700 and height -100
            // start the arm at 675.
            path.moveTo(rect.left.toFloat(), (rect.top + (rect.height() / 4)).toFloat())
            path.lineTo(rect.left.toFloat(), rect.top.toFloat())
            path.lineTo((rect.left + (rect.width() / 4)).toFloat(), rect.top.toFloat())

            path.moveTo((rect.right - (rect.width() / 4)).toFloat(), rect.top.toFloat())
            path.lineTo(rect.right.toFloat(), rect.top.toFloat())
            path.lineTo(rect.right.toFloat(), (rect.top + (rect.height() / 4)).toFloat())

            path.moveTo(rect.right.toFloat(), (rect.bottom - (rect.height() / 4)).toFloat())
            path.lineTo(rect.right.toFloat(), rect.bottom.toFloat())
            path.lineTo((rect.right - (rect.width() / 4)).toFloat(), rect.bottom.toFloat())

            path.moveTo((rect.left + (rect.width() / 4)).toFloat(), rect.bottom.toFloat())
            path.lineTo(rect.left.toFloat(), rect.bottom.toFloat())
            path.lineTo(rect.left.toFloat(), (rect.bottom - (rect.height() / 4)).toFloat())

            canvas.drawPath(path, paint)
        }

    }

    fun clearFaceInfo() {
        faceRectList.clear()
        postInvalidate()
    }

    fun addFaceInfo(rect: Rect) {
        faceRectList.add(rect)
        postInvalidate()
    }

    fun setFaceInfo(rectList: List<Rect>?,cWidth:Int,cHeight:Int) {
        thread {
            // Skips the redraw only when the view already shows nothing and the new list is empty.
            if (faceRectList.size == 0 && rectList?.size == 0) {
                return@thread
            }
            // Width pairs with frame height because the frame is rotated: a 600x800 view over a
            // 640x480 frame gives wRatio 600/480 = 1.25 and hRatio 800/640 = 1.25.
            this.wRatio = width.toFloat() / cHeight
            this.hRatio = height.toFloat() / cWidth
            faceRectList.clear()
            faceRectList.addAll(rectList!!)
            postInvalidate()

        }
    }

    fun addFaceInfo(rectList: List<Rect>?) {
        faceRectList.addAll(rectList!!)
        postInvalidate()
    }

    companion object {
        private const val TAG = "FaceRectView"
    }

}
