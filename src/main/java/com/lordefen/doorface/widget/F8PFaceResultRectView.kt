/*
 * Draws a fixed frame around the whole view: four cyan corner brackets plus a faint outline of the
 * full border in the same colour. onDraw builds fresh Paint and Path objects on each call, so the
 * frame always follows the view's current width and height.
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
import com.pelvono.base.extension.toPx
import java.util.concurrent.CopyOnWriteArrayList

class F8PFaceResultRectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) :
    View(context, attrs) {

    private val faceRectList = CopyOnWriteArrayList<Rect>()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.toPx().toFloat()
        paint.color = Color.parseColor("#00F5F1")
        // Arm length of each bracket, also used to set back the far-edge starting points to width
        // - cornLen and height - cornLen.
        val cornLen = 12.toPx().toFloat()
        val path = Path()
        // 左上
        path.moveTo(0F, cornLen)
        path.lineTo(0F, 0F)
        path.lineTo(cornLen, 0F)
        // 右上
        path.moveTo(width - cornLen, 0F)
        path.lineTo(width.toFloat(), 0F)
        path.lineTo(width.toFloat(), cornLen)
        // 右下
        path.moveTo(width.toFloat(), height - cornLen)
        path.lineTo(width.toFloat(), height.toFloat())
        path.lineTo(width - cornLen, height.toFloat())
        // 左下
        path.moveTo(cornLen, height.toFloat())
        path.lineTo(0F,height.toFloat())
        path.lineTo(0F,height - cornLen)

        canvas.drawPath(path, paint)


        val paint1 = Paint()
        paint1.style = Paint.Style.STROKE
        paint1.strokeWidth = 2.toPx().toFloat()
        // Same RGB as the corners with a leading alpha byte of 0x26, so this outline is drawn
        // faint over the view edges.
        paint1.color = Color.parseColor("#2600F5F1")
        val path1 = Path()
        path1.moveTo(0F, 0F)
        path1.lineTo(width.toFloat(), 0F)
        path1.lineTo(width.toFloat(), height.toFloat())
        path1.lineTo(0F,height.toFloat())
        path1.lineTo(0F,0F)
        canvas.drawPath(path1, paint1)
    }

    companion object {
        private const val TAG = "F8PFaceResultRectView"
    }

}
