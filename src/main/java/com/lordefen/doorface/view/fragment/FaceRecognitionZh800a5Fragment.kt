/*
 * Runs a face recognition screen fed by two cameras. IR preview frames go to
 * ArcFaceHelper.setIRData. Each RGB frame goes to setRgbData and then triggers processPreviewData,
 * so only the RGB stream starts a processing pass. Face rectangles from the base class are drawn
 * on a FaceRectView. Errors show a status with a message, then the status is hidden and
 * recognition resumes after three seconds.
 */
package com.lordefen.doorface.view.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lordefen.doorface.R
import com.lordefen.doorface.Utils.GPIOHelper
import com.lordefen.doorface.Utils.camera.CameraHelper
import com.lordefen.doorface.widget.FaceRectView
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.manager.DeviceManager
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.droidsonroids.gif.GifImageView

class FaceRecognitionZh800a5Fragment : BaseFRFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_face_recognition_z800a5, container, false)
        setupIRCamera(view)
        setupRGBCamera(view)
        super.setupCallback()

        view.findViewById<CircleImageView>(R.id.ivIcon)?.scaleType =
            ImageView.ScaleType.CENTER_CROP
        // Resume recognition after a short delay once the cameras are set up
        GlobalScope.launch(Dispatchers.Main) {
            delay(2000)
            // If the fragment was detached during the two-second wait, recognition is not resumed.
            if (!isDetached)
                ArcFaceHelper.resumeRec()
        }

        return view
    }

    override fun onDetectFaces(rects: List<Rect>, width: Int, height: Int) {
        // Only the rectangles are passed on; the frame width and height are not used here.
        getView()?.findViewById<FaceRectView>(R.id.faceRectView)?.setFaceInfo(rects)
    }

    override fun showError(msg: String) {

        // Each step is skipped if the view has already been destroyed.
        getView()?.findViewById<TextView>(R.id.tvMatchState)?.setTextColor(resources.getColor(R.color.circle_error_color))
        getView()?.findViewById<GifImageView>(R.id.ivLoading)?.setImageResource(R.drawable.g2)
        getView()?.findViewById<TextView>(R.id.tvMatchState)?.text = getString(R.string.circle_error)
        getView()?.findViewById<TextView>(R.id.tvMatchMsg)?.text = msg

        // View.getHandler is null when the view is not attached, and then the automatic hide and
        // resume never runs.
        getView()?.handler?.postDelayed({
            hideMatchStateAndResume()
        }, 3000)

    }

    private fun hideMatchStateAndResume() {
        getView()?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
        ArcFaceHelper.resumeRec()
    }

    override fun resumeDetect() {
        // The helper is resumed before the base class's own resume logic runs.
        ArcFaceHelper.resumeRec()
        super.resumeDetect()
    }

    override fun setupIRCamera(view: View) {
        // The GPIO output is switched on before the IR camera helper is created.
        GPIOHelper.cameraRedOn()
        // The CameraHelper instance is not stored; it is reached only through its registered
        // callback.
        CameraHelper(view.context, view.findViewById(R.id.irSurfaceView), DeviceManager.irCameraId())
            .addCallBack(object : CameraHelper.CallBack {
                override fun onPreviewFrame(data: ByteArray?, width: Int, height: Int) {
                    // Null frames are dropped without any effect on recognition.
                    if (data == null) return
                    ArcFaceHelper.setIRData(data, width, height)
                }
            })


    }

    override fun setupRGBCamera(view: View) {
        CameraHelper(view.context, view.findViewById(R.id.rgbSurfaceView), DeviceManager.rgbCameraId())
            .addCallBack(object : CameraHelper.CallBack {
                override fun onPreviewFrame(data: ByteArray?, width: Int, height: Int) {
                    if (data == null) return
                    ArcFaceHelper.setRgbData(data, width, height)
                    // Processing is triggered only from RGB frames, so IR frames alone never start
                    // a recognition pass.
                    ArcFaceHelper.processPreviewData()
                }
            })

    }

}
