/*
 * Draws corner-bracket outlines over face rectangles, scaling each one by fixed factors of 2
 * horizontally and 2.5 vertically, with no rotation. Rectangles arrive through setFaceInfo, which
 * swaps the whole list on a background thread, or through the add and clear methods. Each change
 * calls postInvalidate, so onDraw redraws from the current list.
 */
package com.lordefen.doorface.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.lannorio.arc_face.ArcFaceHelper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class FaceRectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) :
    View(context, attrs) {

    /**
     * Copy-on-write, so onDraw can walk the list while another thread replaces its contents.
     */
    private val faceRectList = CopyOnWriteArrayList<Rect>()
    var color: Int = Color.parseColor("#09c1fd")


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (faceRectList.isEmpty())
            return

        for (f in faceRectList) {
            f ?: continue

            val rect = Rect()
            // x is doubled exactly and y is scaled by 2.5 and rounded: f = (100, 40, 200, 120)
            // gives (200, 100, 400, 300).
            rect.left = f.left * 2
            rect.right = f.right * 2
            rect.top = (f.top * 2.5).roundToInt()
            rect.bottom = (f.bottom * 2.5).roundToInt()
            Log.d(TAG, "onDraw faceRect: ${f}, rect: $rect")
            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2F
            paint.color = ArcFaceHelper.renderColor



            val path = Path()

            // Each corner gets two arms a quarter of the scaled side long; a rectangle 200 wide
            // and 200 high gets 50-pixel arms.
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

    fun setFaceInfo(rectList: List<Rect>?) {
        // postInvalidate is used rather than invalidate because this work runs off the UI thread.
        thread {
            // Returns without redrawing only when nothing is shown and the new list is empty.
            if (faceRectList.size == 0 && rectList?.size == 0) {
                return@thread
            }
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
