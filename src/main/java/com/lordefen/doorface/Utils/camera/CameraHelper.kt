package com.lordefen.doorface.Utils.camera

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Opens camera cameraId, previews it on the view and hands each NV21 frame to the callbacks.
 */
class CameraHelper(context: Context, private val view: SurfaceView, cameraId: Int) : Camera.PreviewCallback,
    SurfaceHolder.Callback {
    interface CallBack {
        fun onPreviewFrame(data: ByteArray?, width: Int, height: Int)
    }

    private val callBacks = mutableListOf<CallBack>()
    private val camera: Camera? = try {
        Camera.open(cameraId)
    } catch (e: RuntimeException) {
        e.printStackTrace()
        null
    }

    init {
        camera?.setPreviewCallback(this)
        view.holder.addCallback(this)
        camera?.startPreview()
    }

    fun addCallBack(callBack: CallBack): CameraHelper {
        callBacks += callBack
        return this
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        val size = camera.parameters.previewSize
        callBacks.forEach { it.onPreviewFrame(data, size.width, size.height) }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
    }
}
