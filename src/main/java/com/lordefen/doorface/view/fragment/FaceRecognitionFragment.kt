/*
 * Shows an infrared and a colour camera preview, feeds their frames to ArcFaceHelper, and draws
 * detected face rectangles over the colour preview. onCreateView attaches the colour view to a GL
 * overlay, installs a listener for each camera, then calls the base class's setupCallback.
 * Infrared frames are only handed over. Colour frames are handed over and also trigger
 * processPreviewData, so processing follows the colour camera. After each colour render, the
 * helper's current face list is drawn on the overlay.
 */
package com.lordefen.doorface.view.fragment

import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.arcsoft.face.FaceInfo
import com.guo.android_extend.widget.CameraFrameData
import com.guo.android_extend.widget.CameraSurfaceView
import com.lordefen.doorface.R
import com.lordefen.doorface.Utils.GPIOHelper
import com.lordefen.doorface.widget.ShapeCameraGLSurfaceView
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.manager.DeviceManager

class FaceRecognitionFragment : BaseFRFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_face_recognition, container, false)
        view.findViewById<CameraSurfaceView>(R.id.surfaceView).debug_print_fps(false, false)
        // The colour view renders through this GL view, which onAfterRender later draws rectangles
        // on.
        view.findViewById<CameraSurfaceView>(R.id.rgbSurfaceView)
                .setupGLSurafceView(view.findViewById<ShapeCameraGLSurfaceView>(R.id.glsurfaceView)
                        , true, DeviceManager.mirror(), DeviceManager.agree())
        view.findViewById<CameraSurfaceView>(R.id.rgbSurfaceView).debug_print_fps(false, false)
        setupIRCamera(view)
        setupRGBCamera(view)

        setupCallback()
        return view
    }

    override fun resumeDetect() {
        // The helper resumes recognition before the base class resumes detection.
        ArcFaceHelper.resumeRec()
        super.resumeDetect()
    }

    override fun setupIRCamera(view: View) {
        // This runs on every onCreateView, before the infrared listener is installed.
        GPIOHelper.cameraRedOn()
        view.findViewById<CameraSurfaceView>(R.id.surfaceView).setOnCameraListener(object : CameraSurfaceView.OnCameraListener {
            override fun onBeforeRender(data: CameraFrameData?) {
            }

            override fun setupCamera(): Camera? {
                var camera: Camera?
                try {
                    // If the camera cannot be opened, the error is logged and null is returned
                    // instead of failing view creation.
                    camera = Camera.open(DeviceManager.irCameraId());
                } catch (e: Exception) {
                    camera = null
                    e.printStackTrace()
                }
                return camera;
            }

            override fun setupChanged(format: Int, width: Int, height: Int) {
            }

            override fun startPreviewImmediately(): Boolean {
                return true
            }

            override fun onAfterRender(data: CameraFrameData) {
            }

            // The frame is forwarded as-is, null included. Unlike the colour path, this listener
            // triggers no processing.
            override fun onPreview(data: ByteArray?, width: Int, height: Int, format: Int, timestamp: Long): Any? {
                ArcFaceHelper.setIRData(data,width,height)
                // This listener supplies no rectangles. Boxes are drawn only in the colour
                // listener's onAfterRender.
                return emptyArray<Rect>()
            }

        })
    }

    override fun setupRGBCamera(view: View) {
        view.findViewById<CameraSurfaceView>(R.id.rgbSurfaceView).setOnCameraListener(object : CameraSurfaceView.OnCameraListener {
            override fun setupCamera(): Camera? {
                var camera: Camera?
                try {
                    // A failed open is handled the same way as for the infrared camera.
                    camera = Camera.open(DeviceManager.rgbCameraId());
                } catch (e: Exception) {
                    camera = null
                    e.printStackTrace()
                }
                return camera;
            }

            override fun setupChanged(format: Int, width: Int, height: Int) {
            }

            override fun startPreviewImmediately(): Boolean {
                return true
            }

            override fun onBeforeRender(data: CameraFrameData?) {
            }

            override fun onAfterRender(data: CameraFrameData) {
                val list = ArrayList<FaceInfo>()
                // Faces without a rect are skipped, so the array given to draw_rect holds no
                // nulls.
                ArcFaceHelper.getFaceInfoList().forEach {
                    if(it.rect!=null)
                    list.add(it)
                }
                // The overlay and renderer are looked up on every frame, and nothing is drawn
                // while either is missing.
                view.findViewById<ShapeCameraGLSurfaceView>(R.id.glsurfaceView)?.let {
                    it.getGLES2Render()?.let { render ->
                        render.draw_rect(list.map {
                            it.rect
                        }.toTypedArray(),ArcFaceHelper.renderColor,2)
                    }
                }
            }


            override fun onPreview(data: ByteArray?, width: Int, height: Int, format: Int, timestamp: Long): Any? {
                // Null frames are skipped, so processing runs only right after fresh colour data
                // has been stored.
                data?.let {
                    ArcFaceHelper.setRgbData(data,width,height)
                    ArcFaceHelper.processPreviewData()
                }
                return emptyArray<Rect>()
            }
        })
    }
}
