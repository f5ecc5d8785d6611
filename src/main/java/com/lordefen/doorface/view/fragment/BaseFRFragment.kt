/*
 * Runs the door-access screen. It takes face results from ArcFaceHelper and QR codes typed in key
 * by key by a scanner, and reports each pass to the server through DoorFaceApi. On a confirmed
 * pass it opens the door through GPIOHelper and shows the pass panel; failures show an error
 * overlay. The pass and error paths share one hideTimer. Each new overlay cancels the old timer,
 * so only the newest one hides itself after hideDelay and then calls resumeDetect. resumeDetect
 * clears the QR state, and isVerifyQr blocks key input until that happens.
 */
package com.lordefen.doorface.view.fragment

import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.utils.LoadingDialogHelper
import com.lordefen.doorface.Constant
import com.lordefen.doorface.R
import com.lordefen.doorface.Utils.GPIOHelper
import com.lordefen.doorface.network.DoorFaceApi
import com.lordefen.doorface.network.RequestCallback
import com.lordefen.doorface.view.MainActivity
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.model.CompareResult
import com.lannorio.arc_face.realm.ArcMemberModel
import com.lannorio.arc_face.service.ArcDownloadFaceService

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.droidsonroids.gif.GifImageView

/**
 * Subclasses are expected to override setupRGBCamera and setupIRCamera, which do nothing here, and
 * to call setupCallback to start receiving recognition callbacks.
 */
open class BaseFRFragment : BaseFragment(), KeyEvent.Callback, ArcFaceHelper.FaceRecognizeListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This registration is paired with the unregister in onDestroy, so EventBus stops
        // delivering events to a destroyed fragment.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        toneGen.release()
        super.onDestroy()
    }

    /**
     * With MAIN thread mode, the view changes below run on the UI thread whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ArcFaceManager.FaceManagerEvent) {
        when (event.type) {
            ArcFaceManager.FaceManagerEventType.FETCH_FACE_SUCCESS, ArcFaceManager.FaceManagerEventType.FETCH_FACE_INCREMENT_SUCCESS -> {
                // After a full or incremental face fetch, the download service is started; if the
                // fragment is detached, context is null and nothing starts.
                context?.let { ArcDownloadFaceService.start(it) }
            }
            ArcFaceManager.FaceManagerEventType.NET_RECONNECT -> {
                // A reconnect resets the QR state and hides every overlay view, with no timer
                // involved.
                resumeDetect()
                view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.tvMatchState)?.visibility = View.GONE
                view?.findViewById<GifImageView>(R.id.ivLoading)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.tvMatchMsg)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.GONE

            }
            ArcFaceManager.FaceManagerEventType.NET_DISCONNECT -> {
                showError("网络不可用")
                // showError has just scheduled a new hideTimer, and cancelling it here keeps the
                // network error on screen until another event replaces it.
                hideTimer?.cancel()
            }
            else -> {
            }
        }
    }


    /**
     * The value is in milliseconds and serves as both delay and period, but each task cancels its
     * timer on its first run, so it fires once.
     */
    protected var hideDelay: Long = 3000
    /**
     * This field is shared by showError, the printResult success path and the QR success path;
     * each cancels the previous timer before replacing it.
     */
    var hideTimer: Timer? = null

    open fun setupCallback() {
        ArcFaceHelper.setFaceRecognizeListener(this)
        resumeDetect()
    }


    open fun setupRGBCamera(view: View) {

    }

    open fun setupIRCamera(view: View) {

    }

    override fun onRecognizeResult(member: ArcMemberModel, compareResult: CompareResult, bitmap: Bitmap) {
        // Recognition is paused before reporting, so no second result arrives. Nothing in this
        // class calls a resume on ArcFaceHelper; the base resumeDetect only resets the QR state.
        ArcFaceHelper.pauseRec()
        // The similarity is scaled to a percentage, so 0.87 is reported as 87.0.
        printResult(member.card_no, compareResult.similar * 100, bitmap)
    }

    override fun customRecognize(data: ByteArray, width: Int, height: Int, bitmap: Bitmap, imgBase64: String) {

        // With access_type 3 the face image is sent to openDoorImage using the configured prefix
        // and preset; any other type goes through searchUser.
        if (Constant.appConfig.access_type == 3) {
            DoorFaceApi.openDoorImage(Constant.appConfig.url_prefix, Constant.appConfig.api_preset, imgBase64) { it ->
                it.onFailure {
                    onDetectFail(it.message ?: it.toString())
                    OCMLogger.write("人脸识别 ：自建人脸识别失败： ${it.message ?: it.toString()}")
                }
                it.onSuccess {
                    val cardNumber = it as String?
                    ArcFaceHelper.awsHelper?.saveTmpFace(bitmap)
                    // The server result is read as a card number. If it is null, "000000" is used,
                    // and the score is always the fixed 88.8.
                    printResult(cardNumber ?: "000000", 88.8f, bitmap)
                    OCMLogger.write("人脸识别：自建人脸识别成功")
                }
            }

        } else {
            // The upload name joins the device MAC and the current milliseconds, so each attempt
            // gets a distinct name.
            val fileName = "${ApiConfig.macAddr}-${System.currentTimeMillis()}.jpg"
            DoorFaceApi.searchUser(imgBase64, fileName) {
                it.onFailure {
                    onDetectFail(it.message ?: it.toString())
                    OCMLogger.write("人脸识别：人脸搜索失败： ${it.message ?: it.toString()}")
                    // The bitmap is recycled only on this failure path; on success it is passed on
                    // and displayed by showSuccess.
                    bitmap.recycle()
                }
                it.onSuccess {
                    val result = it
                    ArcFaceHelper.awsHelper?.saveTmpFace(bitmap)
                    // Only the top entry of user_list is used, so the list must not be empty on
                    // success.
                    val user = result.user_list[0]
                    printResult(user.card_no, user.score.toFloat(), bitmap)
                    OCMLogger.write("人脸识别：人脸搜索成功")
                }
            }
        }
    }

    var lowScore = 0

    /**
     * This is stamped on every detecting callback; printResult subtracts it from its own clock.
     * For example, a face at 1000 ms and a result at 1850 ms give an elapsed time of 850 ms.
     */
    var lastHaveFaceTime = 0L
    override fun onDetecting() {
        lastHaveFaceTime = System.currentTimeMillis()
        hasFace()
    }

    override fun onDetectFail(msg: String) {
        // Every detection failure goes through showError, which also schedules the hide and the
        // resume.
        showError(msg)
    }


    /**
     * A tip shows a toast, hides both panels and resets the QR state immediately, without waiting
     * for hideDelay.
     */
    override fun onDetectTip(msg: String) {
        showToast(msg)
        view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.GONE
        resumeDetect()
    }


    open fun resumeDetect() {
        // The base version only resets QR scanning; subclasses override it to add their own resume
        // steps.
        resumeQr()
    }

    open fun printResult(cardNo: String, score: Float, image: Bitmap) {
        val now = System.currentTimeMillis()
        if (Constant.isOpenLog()) {
            OCMLogger.write("************************************")
            OCMLogger.write("此次总耗时:" + (now - lastHaveFaceTime) + "ms, 最终通过分数:" + score + ", 卡号:" + cardNo)
        }

        // readyUpload runs before the request, which then sends awsHelper.lastFaceUrl, or an empty
        // string when awsHelper is null.
        ArcFaceHelper.awsHelper?.readyUpload(Constant.shopId, cardNo)
        DoorFaceApi.printResult(cardNo, score, now - lastHaveFaceTime, ArcFaceHelper.awsHelper?.lastFaceUrl ?: "", null, object : RequestCallback {
            override fun onFail(msg: String) {
                showError(msg)
            }

            override fun onSuccess(result: Any?) {
                // Order on a confirmed pass: show the panel, upload the face, cancel any pending
                // hide, open the door, then schedule a new hide.
                showSuccess(cardNo, image)
                ArcFaceHelper.awsHelper?.uploadLastFace()
                hideTimer?.cancel()
                GPIOHelper.openDoor()
                hideTimer = Timer(false)
                hideTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        hideTimer?.cancel()
                        // TimerTask runs on a timer thread, so UI work is posted through the
                        // view's handler; if the view is gone, nothing is posted and no resume
                        // happens.
                        view?.handler?.post {
                            resumeDetect()
                            view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
                            view?.findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.GONE
                        }
                    }
                }, hideDelay, hideDelay)
            }

        })
    }


    /**
     * Shows the waiting state with the g1 animation and circle_color text, and clears any earlier
     * message.
     */
    fun hasFace() {
        view?.findViewById<TextView>(R.id.tvMatchState)?.setTextColor(resources.getColor(R.color.circle_color))
        view?.findViewById<GifImageView>(R.id.ivLoading)?.setImageResource(R.drawable.g1)
        view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvMatchState)?.text = getString(R.string.circle_wait)
        view?.findViewById<TextView>(R.id.tvMatchState)?.visibility = View.VISIBLE
        view?.findViewById<GifImageView>(R.id.ivLoading)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvMatchMsg)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvMatchMsg)?.text = ""
    }

    /**
     * Replaces the matching indicators with the pass panel, showing the captured face.
     */
    open fun showSuccess(cardNo: String, image: Bitmap) {

        view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tvMatchState)?.visibility = View.GONE
        view?.findViewById<GifImageView>(R.id.ivLoading)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tvMatchMsg)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.VISIBLE
        view?.findViewById<CircleImageView>(R.id.ivIcon)?.setImageBitmap(image)
        view?.findViewById<TextView>(R.id.tvMatchPassText)?.text = "通过"
    }

    open fun showError(msg: String) {
        // Switches the same views used by hasFace to the error colour, the g2 animation and the
        // given message.
        view?.findViewById<TextView>(R.id.tvMatchState)?.setTextColor(resources.getColor(R.color.circle_error_color))
        view?.findViewById<GifImageView>(R.id.ivLoading)?.setImageResource(R.drawable.g2)
        view?.findViewById<TextView>(R.id.tvMatchState)?.text = getString(R.string.circle_error)
        view?.findViewById<TextView>(R.id.tvMatchMsg)?.text = msg
        view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvMatchState)?.visibility = View.VISIBLE
        view?.findViewById<GifImageView>(R.id.ivLoading)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvMatchMsg)?.visibility = View.VISIBLE

        hideTimer?.cancel()

        hideTimer = Timer(false)
        hideTimer!!.schedule(object : TimerTask() {
            override fun run() {
                hideTimer?.cancel()
                view?.handler?.post {
                    resumeDetect()
                    view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tvMatchState)?.visibility = View.GONE
                    view?.findViewById<GifImageView>(R.id.ivLoading)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tvMatchMsg)?.visibility = View.GONE
                    view?.findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.GONE
                }
            }
        }, hideDelay, hideDelay)
    }


    /**
     * The toast appears only when the host is MainActivity; otherwise the message is dropped.
     */
    fun showToast(msg: String?) {
        if (activity is MainActivity) {
            val act: MainActivity = activity as MainActivity
            act.showViewToast(msg)
        }
    }


    /**
     * ToneGenerator volume runs from 0 to 100, so the beep plays at full volume on the music
     * stream.
     */
    private var toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)

    fun onScanQRCodeSuccess(result: String?) {
        if (isVerifyQr)
            return
        if (result.isNullOrEmpty())
            return
        // The flag is set before the request, so onKeyDown swallows all keys until resumeQr clears
        // it.
        isVerifyQr = true
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
        // This updates the text of the loading dialog that onKeyDown showed at the first scanned
        // character.
        LoadingDialogHelper.setText("正在验证...")
        DoorFaceApi.checkInQrCode(result) {
            it.onSuccess {
                val shouldOpen = it
                LoadingDialogHelper.hideLoading()
                // When the server declines, scanning resumes without showing any panel.
                if (!shouldOpen) {
                    resumeDetect()
                    return@onSuccess
                }
                view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.VISIBLE
                // A QR pass shows a fixed icon instead of a captured face.
                view?.findViewById<CircleImageView>(R.id.ivIcon)?.setImageResource(R.mipmap.ic_meituan)
                view?.findViewById<TextView>(R.id.tvMatchPassText)?.text = "通过"
                hideTimer?.cancel()
                GPIOHelper.openDoor()
                hideTimer = Timer(false)
                hideTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        hideTimer?.cancel()
                        view?.handler?.post {
                            resumeDetect()
                            view?.findViewById<LinearLayout>(R.id.layoutMatchState)?.visibility = View.GONE
                            view?.findViewById<LinearLayout>(R.id.layoutMatchPass)?.visibility = View.GONE
                        }
                    }
                }, hideDelay, hideDelay)
            }

            // On a request failure the loading dialog closes and scanning resumes; no error is
            // shown.
            it.onFailure {
                LoadingDialogHelper.hideLoading()
                resumeDetect()
            }
        }
    }


    /**
     * qrCode buffers the scan, isVerifyQr lasts from the end of a scan until resumeQr, and
     * isHandleQR marks that the first printable character has arrived.
     */
    private var qrCode = ""
    private var isVerifyQr = false
    private var isHandleQR = false

    /**
     * All three QR flags are reset together, and tvGymName becomes focusable again after onKeyDown
     * turned that off.
     */
    private fun resumeQr() {
        isVerifyQr = false
        qrCode = ""
        isHandleQR = false
        activity?.findViewById<TextView>(R.id.tvGymName)?.isFocusable = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // This method returns true on every path, so the fragment consumes each key it is given.
        if (isVerifyQr)
            return true
        val keyChar = event?.unicodeChar ?: 0
        activity?.findViewById<TextView>(R.id.tvGymName)?.isFocusable = false
        // The back key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        // A newline from the scanner ends the QR code
        if (keyChar == 10) {
            onScanQRCodeSuccess(qrCode)
            return true
        }
        // Only printable ASCII is collected: 'A' (65) is appended, while a carriage return (13) is
        // dropped.
        if (keyChar in 32..126) {
            // Printable characters from the scanner are collected into the QR code
            if (!isHandleQR) {
                // Only the first character pauses recognition and opens the loading dialog; later
                // characters just append.
                isHandleQR = true
                ArcFaceHelper.pauseRec()
                LoadingDialogHelper.showLoading(activity, "扫码处理...")

            }
            qrCode += keyChar.toChar()
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Key-up is always consumed, while long-press and multiple-key events below return false
        // and are left to others.
        return true

    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return false

    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
        return false

    }
}
