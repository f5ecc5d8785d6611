package com.lordefen.doorface.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import com.guo.android_extend.widget.CameraGLSurfaceView

/**
 * Camera overlay clipped to an oval.
 */
class ShapeCameraGLSurfaceView(context: Context, attrs: AttributeSet? = null) : CameraGLSurfaceView(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
    }
}
