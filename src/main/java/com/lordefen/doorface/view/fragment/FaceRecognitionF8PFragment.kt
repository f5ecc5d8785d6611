/*
 * Runs a door screen that pairs face recognition with a thermal temperature reading. Preview
 * frames from the IR and RGB cameras go to ArcFaceHelper, and detected face rectangles come back
 * through onDetectFaces. That method draws the boxes and, for the first face, starts at most one
 * temperature reading on a background thread. The result is drawn on the UI thread and written to
 * ArcFaceHelper.isTempPass. The isFetchTem flag and the temTimer delay keep a shown result on
 * screen and hold off new readings until it is hidden or resumeDetect resets it; QR scans reported
 * by TPSUtils go to onScanQRCodeSuccess.
 */
package com.lordefen.doorface.view.fragment

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.common.thermalimage.HotImageCallback
import com.common.thermalimage.TemperatureBitmapData
import com.common.thermalimage.TemperatureData
import com.common.thermalimage.ThermalImageUtil
import com.pelvono.serverapi.utils.DateTimeHelper
import com.pelvono.serverapi.utils.LoadingDialogHelper
import com.lordefen.doorface.R
import com.lordefen.doorface.Utils.GPIOHelper
import com.lordefen.doorface.Utils.SoundHelper
import com.lordefen.doorface.Utils.TPSUtils
import com.lordefen.doorface.Utils.camera.CameraHelper
import com.lordefen.doorface.widget.F8PFaceRectView
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.manager.DeviceManager

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer

import kotlin.concurrent.timer
import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pl.droidsonroids.gif.GifImageView

class FaceRecognitionF8PFragment : BaseFRFragment() {

    /**
     * Gate for temperature readings: set when a reading starts, and cleared on failure, on null
     * data, when a hide timer fires, or in resumeDetect. While it is true, further faces start no
     * new reading.
     */
    var isFetchTem = false
    private lateinit var soundHelper: SoundHelper

    private var thermalImageUtil: ThermalImageUtil? = null
    /**
     * Stays -1 until the background loop in onCreateView reads the module info; with -1, getTem
     * falls to the else branch and uses type 3.
     */
    private var modelType = -1

    /**
     * Pending delayed hide of the temperature panel, or null when none is scheduled; onDetectFaces
     * relies on the null check to avoid rescheduling on every empty frame.
     */
    var temTimer: Timer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            TPSUtils.bind(it)
        }
        // Shows the loading dialog first, then hands the scanned text to the base class's
        // onScanQRCodeSuccess.
        TPSUtils.setScanListener(object : TPSUtils.ScanListener {
            override fun onScanSuccess(qrCode: String) {
                LoadingDialogHelper.showLoading(context, "正在验证...")
                this@FaceRecognitionF8PFragment.onScanQRCodeSuccess(qrCode)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_face_recognition_f8p, container, false)

        // load sound
        soundHelper = SoundHelper(view.context)

        // setup camera
        setupIRCamera(view)
        setupRGBCamera(view)

        // 测温处理
        thermalImageUtil = ThermalImageUtil(view.context)
        // Polls usingModule once a second until it returns an array, then stores element 0 as
        // modelType for getTem and logs the model, service version, factor and element 2 as
        // firmware.
        GlobalScope.launch {
            var userModule: IntArray? = null
            while (userModule == null) {
                userModule = thermalImageUtil?.usingModule
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            modelType = userModule[0]
            OCMLogger.write(
                "测温：型号[${userModule.getOrNull(0)}], 服务版本[${getServicePackageVersion(view.context)}]," +
                        "系数[${thermalImageUtil?.factor}] 固件版本[${userModule.getOrNull(2)}]"
            )
        }

        // setup callback
        setupCallback()

        this.view?.findViewById<CircleImageView>(R.id.ivIcon)?.scaleType = ImageView.ScaleType.FIT_CENTER

        // start rec
        ArcFaceHelper.resumeRec()

        return view
    }

    /**
     * Builds "V" plus the versionName of the thermal service package; if the package lookup
     * throws, for example because it is not installed, it returns a fixed message instead, so the
     * log line above always gets a string.
     */
    private fun getServicePackageVersion(context: Context): String {
        val packageName = "com.telpo.temperatureservice"
        var version: String
        try {
            version = "V" + context.packageManager
                .getPackageInfo(
                    packageName,
                    PackageManager.GET_CONFIGURATIONS
                ).versionName
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            version = "测温服务未安装"
        }
        return version
    }

    /**
     * The hide and cancel logic runs only after a passing reading. It schedules one hide when no
     * faces are seen and none is pending, and cancels a pending hide as soon as a face reappears,
     * so the green result stays up while someone is in front of the camera.
     */
    override fun onDetectFaces(rects: List<Rect>, width: Int, height: Int) {
        if (ArcFaceHelper.isTempPass) {
            if (rects.isEmpty() && temTimer == null) {
                // 无人脸时，延时隐藏测温结果
                temTimer?.cancel()
                // The period equals the delay, but the body cancels its own timer on the first
                // run, so it fires once. It runs on the timer's thread, which is why view changes
                // are posted to the view's handler, and clearing isFetchTem there lets the next
                // face start a fresh reading.
                temTimer = timer(initialDelay = hideDelay, period = hideDelay) {
                    temTimer?.cancel()
                    isFetchTem = false
                    //通过 view 的 handler 切回主线程
                    view?.handler?.post {
                        view?.findViewById<LinearLayout>(R.id.layoutTemStatus)
                            ?.visibility = View.GONE
                        ArcFaceHelper.isTempPass = false
                    }
                    temTimer = null
                }
            } else if (rects.isNotEmpty()) {
                // 检测到人脸，取消隐藏
                if (temTimer != null) {
                    temTimer?.cancel()
                    temTimer = null
                }
            }
        }


        // 绘制人脸框
        view?.findViewById<F8PFaceRectView>(R.id.faceRectView)?.setFaceInfo(
            rects,
            width,
            height
        )
        // 获取温度
        rects.firstOrNull()?.let { onDetectFaceSuccess(it, width, height) }
    }

    /**
     * Called for every frame that has a face, so the isFetchTem check makes only the first call
     * start getTem until the flag is cleared again.
     */
    fun onDetectFaceSuccess(rect: Rect, width: Int, height: Int) {
        if (isFetchTem) return
        isFetchTem = true
        val afFace = Rect()
        // Swaps the axes and scales to a 32-unit grid: with width 640 and rect.top 120, left
        // becomes 120 * 32 / 640 = 6.
        afFace.left = (rect.top * 32f / width).roundToInt()
        afFace.right = (rect.bottom * 32f / width).roundToInt()
        afFace.top = (rect.left * 32f / height).roundToInt()
        afFace.bottom = (rect.right * 32f / height).roundToInt()
        getTem()
    }

    /**
     * Shows the error state, then schedules resumeDetect after hideDelay. The earlier hideTimer is
     * cancelled first so only one resume is pending, and the timer cancels itself on its first
     * run.
     */
    override fun showError(msg: String) {
        view?.findViewById<TextView>(R.id.tvMatchState)
            ?.setTextColor(resources.getColor(R.color.circle_error_color))
        view?.findViewById<GifImageView?>(R.id.ivLoading)?.setImageResource(R.drawable.g2)
        view?.findViewById<TextView>(R.id.tvMatchState)?.text = getString(R.string.circle_error)
        view?.findViewById<TextView>(R.id.tvMatchMsg)?.text = msg

        // 关闭定时器
        hideTimer?.cancel()

        // 继续识别
        hideTimer = timer(initialDelay = hideDelay, period = hideDelay) {
            hideTimer?.cancel()
            view?.handler?.post { resumeDetect() }
        }
    }

    /**
     * Turns on the red light GPIO, then only stores each IR frame. Processing is triggered by the
     * RGB callback, so it runs once per RGB frame.
     */
    override fun setupIRCamera(view: View) {
        GPIOHelper.cameraRedOn()
        CameraHelper(
            view.context,
            view.findViewById(R.id.irSurfaceView),
            DeviceManager.irCameraId()
        )
            .addCallBack(object : CameraHelper.CallBack {
                override fun onPreviewFrame(bytes: ByteArray?, width: Int, height: Int) {
                    if (bytes == null) return
                    ArcFaceHelper.setIRData(bytes, width, height)
                }
            })
    }

    override fun setupRGBCamera(view: View) {
        CameraHelper(
            view.context,
            view.findViewById(R.id.rgbSurfaceView),
            DeviceManager.rgbCameraId()
        )
            .addCallBack(object : CameraHelper.CallBack {
                override fun onPreviewFrame(bytes: ByteArray?, width: Int, height: Int) {
                    if (bytes == null) return
                    ArcFaceHelper.setRgbData(bytes, width, height)
                    // Runs after the RGB data is set, so each processing pass sees this frame
                    // together with whatever IR data was stored last.
                    ArcFaceHelper.processPreviewData()
                }
            })
    }

    /**
     * Hides every result panel and clears both temperature flags, so the next detected face
     * triggers a new reading, then lets the base class continue.
     */
    override fun resumeDetect() {
        ArcFaceHelper.resumeRec()

        view?.apply {
            findViewById<LinearLayout>(R.id.layoutFacePass).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutTemStatus).visibility = View.GONE

            isFetchTem = false
            ArcFaceHelper.isTempPass = false
        }

        super.resumeDetect()
    }

    /**
     * Shows the pass panel with the captured face, the current time and cardNo in the name field.
     */
    override fun showSuccess(cardNo: String, image: Bitmap) {
        view?.apply {
            findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE

            findViewById<LinearLayout>(R.id.layoutFacePass).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivFaceIcon).setImageBitmap(image)
            findViewById<TextView>(R.id.tvPassTime).text = DateTimeHelper.getDateTimeStr()
            findViewById<TextView>(R.id.tvName).text = cardNo
        }
    }

    /**
     * getDataAndBitmap returns its result directly, so the call is made on a new thread and the
     * view is updated through runOnUiThread.
     */
    private fun getTem() {
        Thread {
            // 根据测温模块型号选择测温类型
            val type = when (modelType) {
                // modelType maps to the measuring type: for example, 4 gives 1, 19 gives 5, and -1
                // (not yet read) or 12 gives 3.
                4, 8, 9, 10, 17 -> 1
                19, 20, 21, 22, 23, 24, 26 -> 5
                else -> 3
            }
            val data: TemperatureData? = thermalImageUtil?.getDataAndBitmap(50f, type,
                false, object : HotImageCallback.Stub() {
                    override fun onTemperatureFail(msg: String) {
                        // Clearing the flag lets the next frame with a face retry at once.
                        isFetchTem = false
                        OCMLogger.write(msg)
                    }

                    override fun getTemperatureBimapData(bitmapData: TemperatureBitmapData) {
                    }
                })

            activity?.runOnUiThread {
                // A null result also clears the gate, so the next detected face retries.
                if (data == null) {
                    isFetchTem = false
                } else {
                    Log.d(
                        "temResult",
                        "型号[${modelType}] 表温[${data.temperatureNoCorrect}] 体温[${data.temperature}] 环境温度[${data.map["environmentTem"]}]"
                    )
                    view?.apply {
                        findViewById<TextView>(R.id.tvTemNum)
                            .text = "${data.temperature}℃"
                        findViewById<TextView>(R.id.tvPassStatus)
                            .text = "${data.temperature}℃"
                        // Strictly above 37.3, so 37.3 itself counts as a pass. On a fail,
                        // isTempPass stays false and onDetectFaces does no hiding, so only the
                        // timer below hides the panel. Until it fires, isFetchTem stays true and
                        // no new reading starts.
                        if (data.temperature > 37.3) {
                            findViewById<LinearLayout>(R.id.layoutTemStatus)
                                .setBackgroundResource(R.drawable.bg_red_gradient)
                            findViewById<TextView>(R.id.tvPassStatus)
                                .setBackgroundResource(R.drawable.bg_red2_border)
                            findViewById<TextView>(R.id.tvPassStatus)
                                .setTextColor(resources.getColor(R.color.red2))
                            findViewById<ImageView>(R.id.ivTemStatus)
                                .setImageResource(R.mipmap.ic_tem_fail)
                            ArcFaceHelper.isTempPass = false
                            soundHelper.play(2)
                            findViewById<TextView>(R.id.tvTemStatus).visibility = View.VISIBLE
                            //若temTimer不为空，则关闭
                            temTimer?.cancel()
                            //延时隐藏测温结果
                            temTimer = timer(initialDelay = hideDelay, period = hideDelay) {
                                temTimer?.cancel()
                                isFetchTem = false
                                view?.handler?.post {
                                    findViewById<LinearLayout>(R.id.layoutTemStatus)
                                        .visibility = View.GONE
                                    ArcFaceHelper.isTempPass = false
                                }
                                temTimer = null
                            }
                        } else {
                            findViewById<LinearLayout>(R.id.layoutTemStatus)
                                .setBackgroundResource(R.drawable.bg_green_gradient)
                            findViewById<TextView>(R.id.tvPassStatus)
                                .setBackgroundResource(R.drawable.bg_green2_border)
                            findViewById<TextView>(R.id.tvPassStatus)
                                .setTextColor(resources.getColor(R.color.green2))
                            findViewById<ImageView>(R.id.ivTemStatus)
                                .setImageResource(R.mipmap.ic_tem_success)
                            // With isTempPass true, onDetectFaces takes over hiding: the panel
                            // stays until no face is seen for hideDelay or resumeDetect runs.
                            ArcFaceHelper.isTempPass = true
                            findViewById<TextView>(R.id.tvTemStatus).visibility = View.GONE
                        }
                        //显示测温结果
                        findViewById<LinearLayout>(R.id.layoutTemStatus).visibility =
                            View.VISIBLE
                    }
                }
            }
        }.start()
    }
}
