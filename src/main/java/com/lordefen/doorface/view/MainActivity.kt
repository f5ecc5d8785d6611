/*
 * The main kiosk screen of the door terminal. It first fills a header (terminal number, shop name,
 * logo, clock, date and version) from shared preferences and shows InitFragment, either at once or
 * after permissions are granted. InitFragment reports back through the InitListener callbacks. On
 * success, the activity swaps in a face-recognition fragment chosen by device type and registers
 * the receivers that keep the face count current. frFragment receives forwarded key presses.
 * mUploadCallbackAboveL and imageUri carry a pending file choice from take() to the activity
 * result. onDestroy unregisters everything that onCreate and initTimePrompt registered.
 */
package com.lordefen.doorface.view

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.arcsoft.face.FaceFeature
import com.common.pos.api.util.posutil.Util
import com.pelvono.base.extension.setOnMultiClickListener
import com.pelvono.base.extension.setOnSingleClickListener
import com.pelvono.base.extension.showToast
import com.pelvono.base.utils.UpdateAppHttpUtil
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.utils.DateTimeHelper
import com.lordefen.doorface.BaseFragmentActivity
import com.lordefen.doorface.Constant
import com.lordefen.doorface.R
import com.lordefen.doorface.Jpush.Jpush
import com.lordefen.doorface.Jpush.JpushRecvcice
import com.lordefen.doorface.Jpush.MessageReceiver
import com.lordefen.doorface.Utils.Apirequest
import com.lordefen.doorface.Utils.BitmapUtils
import com.lordefen.doorface.Utils.GPIOHelper
import com.lordefen.doorface.Utils.Helper
import com.lordefen.doorface.receiver.DelayBroadcastReceiver
import com.lordefen.doorface.receiver.TimeTickReceiver
import com.lordefen.doorface.service.CheckNetService
import com.lordefen.doorface.view.fragment.BaseFRFragment
import com.lordefen.doorface.view.fragment.FaceRecognitionF8PFragment
import com.lordefen.doorface.view.fragment.FaceRecognitionFragment
import com.lordefen.doorface.view.fragment.FaceRecognitionZh800a5Fragment
import com.lordefen.doorface.view.fragment.InitFragment
import com.lordefen.doorface.widget.RequesterDialog
import com.lordefen.ocmlogger.AWSHelper
import com.vector.update_app.UpdateAppManager
import com.vector.update_app.UpdateCallback
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.ArcFaceTest
import com.lannorio.arc_face.eventbus.FaceRegisterEvent
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.manager.DeviceManager
import com.lannorio.arc_face.service.BroadType
import java.io.File
import java.io.IOException
import java.util.Timer
import kotlin.concurrent.timer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as InitFragment's listener, so onInitSuccess, onRegisterSuccess and onInitFail are what
 * move the screen past the loading stage and refresh the header text.
 */
class MainActivity : BaseFragmentActivity(), InitFragment.InitListener {

    companion object {
        /**
         * Request code that take() passes to startActivityForResult; onActivityResultAboveL
         * ignores results that carry any other code.
         */
        private const val FILECHOOSER_RESULTCODE = 1
    }

    /**
     * Registered in onCreate for CheckNetService's broadcast action and unregistered in onDestroy.
     */
    private val delayBroadcastReceiver = DelayBroadcastReceiver()
    /**
     * Registered only by initTimePrompt, which runs after initialization succeeds.
     */
    private val timeTickReceiver = TimeTickReceiver()
    /**
     * Callback received from RequesterDialog's chooser; it stays set until onActivityResultAboveL
     * answers it and resets it to null.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * File URI that take() asks camera apps to write to; onActivityResultAboveL returns it when
     * the chooser gives back no data string.
     */
    var imageUri: Uri? = null


    /**
     * The header is first filled from the preferences file named after the app, so it shows
     * last-known values before initialization; onInitSuccess later stores isShowLogo there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        setFragmentContainer(R.id.fragmentContainer)
        val logo = findViewById<ImageView>(R.id.ivLogo)
        logo.alpha = 0.5f
        val sharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        findViewById<TextView>(R.id.tvPointId).text =
            getString(R.string.terminal) + sharedPreferences.getString("terminal", "")
        findViewById<TextView>(R.id.tvGymName).text = sharedPreferences.getString("shop_name", "")
        // Defaults to visible when onInitSuccess has never stored the flag.
        findViewById<ImageView>(R.id.ivLogo).visibility =
            if (sharedPreferences.getBoolean("isShowLogo", true)) View.VISIBLE else View.GONE
        // The face-count label is shown only for the ARC face source; onMessageEvent and
        // broadcastProgress update its text.
        findViewById<TextView>(R.id.tvRegister).visibility =
            if (ArcFaceHelper.faceSource == ArcFaceHelper.FaceSource.ARC) View.VISIBLE else View.GONE
        val typeface = ResourcesCompat.getFont(this, R.font.digital)
        findViewById<TextView>(R.id.tvClock).run {
            this.typeface = typeface
            text = DateTimeHelper.getTime()
        }
        findViewById<TextView>(R.id.tvDate).text = DateTimeHelper.getDateStr()
        val versionName = Helper.getVersion(this)
        findViewById<TextView>(R.id.tvVersion).text = versionName
        // Gives Apirequest the same version name that is shown on screen.
        Apirequest.setVersion(versionName)
        loadJpush()
        // Without permissions, InitFragment is shown later by onRequestPermissionsResult; both
        // paths end in the same replaceFragment call.
        if (!checkPermission()) {
            requestPermission()
        } else {
            replaceFragment(InitFragment(this), BaseFragmentActivity.FragmentAnimateType.FADE)
        }
        setupClick()
        window.setFormat(PixelFormat.TRANSLUCENT)
        BitmapUtils.init(this)
        GPIOHelper.stopReadQR()
        AWSHelper.clearLogImg(this)
        // Registration must happen before any FaceRegisterEvent is posted, or onMessageEvent will
        // not receive it; onDestroy unregisters.
        EventBus.getDefault().register(this)
        appUpdate()
        startService(Intent(this, CheckNetService::class.java))
        // delayBroadcastReceiver hears only CheckNetService's action, from the service started
        // just above.
        val filter = IntentFilter()
        filter.addAction(CheckNetService.checkBroadCastTAG)
        registerReceiver(delayBroadcastReceiver, filter)
    }

    fun test() {
        try {
            assets?.run {
                val inputStream1 = open("face1.jpg")
                var faceImg1 = BitmapFactory.decodeStream(inputStream1)
                inputStream1.close()

                val inputStream2 = open("face2.jpg")
                var faceImg2 = BitmapFactory.decodeStream(inputStream2)
                inputStream2.close()

                val inputStream3 = open("face2")
                var faceFeature1 = ByteArray(1032)
                inputStream3.read(faceFeature1)
                inputStream3.close()

                var faceFeatureObj1 = FaceFeature()
                faceFeatureObj1.featureData = faceFeature1

                val inputStream4 = open("52")
                var faceFeature2 = ByteArray(1032)
                inputStream4.read(faceFeature2)
                inputStream4.close()
                var faceFeatureObj2 = FaceFeature()
                faceFeatureObj2.featureData = faceFeature2
                ArcFaceTest.test(faceImg1, faceImg2)
                ArcFaceTest.test(faceImg1, faceFeatureObj1)
                ArcFaceTest.test(faceImg2, faceFeatureObj1)
                ArcFaceTest.test(faceFeatureObj1, faceFeatureObj2)


            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Asks the update endpoint whether a newer build exists, sending fixed version and name values
     * plus the shop id and MAC address; the update library takes over if one is found. noNewAppTip
     * is true only for taps on the logo or version label, so the automatic check from onCreate
     * stays silent when nothing is new.
     */
    fun appUpdate(noNewAppTip: Boolean = false) {
        val params: MutableMap<String, Any> = HashMap()
        params["version"] = "231107-8inch"
        params["name"] = "gp8"
        params["shop_id"] = Apirequest.shop_id
        params["addr"] = ApiConfig.macAddr
        UpdateAppManager.Builder()
            //当前Activity
            .setActivity(this)
            //更新地址
            .setUpdateUrl("https://update.example/api/AppUpdate/update")
            //处理异常
            .handleException { it.printStackTrace() }
            .setHttpManager(UpdateAppHttpUtil())
            //添加自定义参数
            .setParams(params)
            .build()
            .checkNewApp(object : UpdateCallback() {
                override fun noNewApp(error: String) {
                    if (noNewAppTip){
                        Toast.makeText(baseContext, "没有新版本", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Runs on the main thread because it touches a view; each posted FaceRegisterEvent refreshes
     * the face-count label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FaceRegisterEvent) {
        findViewById<TextView>(R.id.tvRegister).text = ArcFaceManager.faceDisplayFormat()
    }

    /**
     * The system bars are hidden while this screen is in the foreground and restored in onPause.
     */
    override fun onResume() {
        Util.hideNavigationBar(this)
        Util.hideStatusBar(this)
        super.onResume()
    }

    override fun onPause() {
        Util.showNavigationBar(this)
        Util.showStatusBar(this)
        super.onPause()
    }

    /**
     * Drops the EventBus subscription and all three receivers, then releases the face engine
     * through ArcFaceHelper.uninit before calling super.
     */
    override fun onDestroy() {
        try {
            // Unregister first so a receiver that was never registered cannot skip it
            EventBus.getDefault().unregister(this)
            unregisterReceiver(delayBroadcastReceiver)
            unregisterReceiver(timeTickReceiver)
            unregisterReceiver(broadcastProgress)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ArcFaceHelper.uninit()
        super.onDestroy()
    }

    /**
     * Called from onInitSuccess. timeTickReceiver gets minute ticks plus the face-register action.
     * broadcastProgress gets the face-register and face-download actions. The register action
     * therefore reaches both receivers.
     */
    private fun initTimePrompt() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_TICK)
        filter.addAction("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
        registerReceiver(timeTickReceiver, filter)
        val filter2 = IntentFilter()
        filter2.addAction("com.lordefen.smartrobot.service.ArcRegisterFaceIntentService")
        filter2.addAction("com.lordefen.smartrobot.service.ArcDownloadFaceService")
        registerReceiver(broadcastProgress, filter2)
    }

    /**
     * Push messages go to a MessageReceiver whose listener is JpushRecvcice. Jpush is started with
     * the MAC address with its colons removed, for example 12:34:56 becomes 123456.
     */
    private fun loadJpush() {
        val mReceiver = MessageReceiver();
        mReceiver.setReceviceLisenter(JpushRecvcice(this));
        Jpush(this, mReceiver, ApiConfig.macAddr.replace(":", ""));
    }

    /**
     * Re-runs checkPermission instead of reading grantResults, so InitFragment opens only when
     * every permission it checks is granted; otherwise the screen stays as it is.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (checkPermission()) {
            replaceFragment(InitFragment(this), BaseFragmentActivity.FragmentAnimateType.FADE)
        }
    }

    /**
     * The active recognition fragment; onKeyDown forwards non-back keys to it.
     */
    private var frFragment: BaseFRFragment? = null
    /**
     * ZHT800A5 and F8P devices each get their own recognition fragment, and every other type gets
     * the generic one. The face-count receivers are registered only at this point.
     */
    override fun onInitSuccess() {
        frFragment = when (DeviceManager.getDeviceType()) {
            DeviceManager.DeviceType.ZHT800A5 -> FaceRecognitionZh800a5Fragment().also {
                replaceFragment(
                    it,
                    BaseFragmentActivity.FragmentAnimateType.FADE
                )
            }
            DeviceManager.DeviceType.F8P -> FaceRecognitionF8PFragment().also {
                replaceFragment(
                    it,
                    BaseFragmentActivity.FragmentAnimateType.FADE
                )
            }
            else -> FaceRecognitionFragment().also {
                replaceFragment(
                    it,
                    BaseFragmentActivity.FragmentAnimateType.FADE
                )
            }
        }
        initTimePrompt()
        findViewById<ImageView>(R.id.ivLogo).visibility =
            if (Constant.appConfig.isShowLogo()) View.VISIBLE else View.GONE
        // Saves the logo flag from the app config so the next onCreate shows the same logo
        // visibility before initialization.
        val sharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        var editor = sharedPreferences.edit()
        editor.putBoolean("isShowLogo", Constant.appConfig.isShowLogo())
        editor.apply()
    }


    /**
     * Once registration succeeds, the cached header text is replaced with the values held in
     * Constant.
     */
    override fun onRegisterSuccess() {
        findViewById<TextView>(R.id.tvGymName).text = Constant.gymname
        findViewById<TextView>(R.id.tvPointId).text =
            getString(R.string.terminal) + Constant.brakemachine_no
    }

    /**
     * On failure the terminal label shows the MAC address instead of a terminal number.
     */
    override fun onInitFail(msg: String) {
        findViewById<TextView>(R.id.tvPointId).text = ApiConfig.macAddr
    }


    /**
     * Hidden maintenance gestures on header views. A single tap on the terminal label launches
     * another package's launcher activity or toasts when it is absent. Three taps on the date
     * toggle logging, and three taps on the clock open system settings. A tap on the logo or
     * version forces an update check that reports when there is no new version.
     */
    private fun setupClick() {

        findViewById<TextView>(R.id.tvPointId).setOnSingleClickListener {
            val launchIntent = packageManager.getLaunchIntentForPackage("com.android.rk")
            if (launchIntent != null) {
                startActivity(launchIntent)
            } else {
                showToast(this, getString(R.string.no_app))
            }
        }
        // Flips the logging flag, persists it under openLog, and switches the GPIO light on or off
        // to match, so the light mirrors the log state.
        findViewById<TextView>(R.id.tvDate).setOnMultiClickListener(3) {
            if (Constant.isOpenLog()) {
                Constant.setOpenLog(false)
                showToast(this, getString(R.string.close_log))
                Helper.saveSharedBoolean(this, "openLog", false)
                GPIOHelper.lightingOff()
            } else {
                Constant.setOpenLog(true)
                showToast(this, getString(R.string.open_log))
                Helper.saveSharedBoolean(this, "openLog", true)
                GPIOHelper.lightingOn()
            }
        }
        findViewById<TextView>(R.id.tvClock).setOnMultiClickListener(3) {
            val intent = Intent(Settings.ACTION_SETTINGS)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.ivLogo).setOnSingleClickListener {
            appUpdate(true)
        }

        findViewById<TextView>(R.id.tvVersion).setOnSingleClickListener {
            appUpdate(true)
        }

    }

    private fun requestTest(){
        val dialog = RequesterDialog(this)
        dialog.show()
        dialog.setLisenter(object : RequesterDialog.ChooseFileLisenter {
            override fun close() {
            }
            override fun chose(valueCallback: ValueCallback<Array<Uri>>) {
                mUploadCallbackAboveL = valueCallback
                take()
            }
        })
        dialog.LoadRequestUri("http://${Apirequest.host}/admin/NetTest/net_test?shop_id=${Apirequest.shop_id}&type=3&time=${System.currentTimeMillis() / 1000}")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        onActivityResultAboveL(requestCode, resultCode, intent)
    }

    /**
     * Answers the pending callback once, with the picked data URI if the chooser returned one,
     * else with imageUri from take(), and clears it afterwards. If neither URI exists, the
     * callback is left set.
     */
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results with another request code, or with no pending callback, are left untouched.
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return
        }
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i)
                    }
                }
                if (dataString != null) results = arrayOf(Uri.parse(dataString))
            }
        }
        if (results != null) {
            mUploadCallbackAboveL?.onReceiveValue(results)
            mUploadCallbackAboveL = null

        } else {
            if (imageUri != null) {
                results = arrayOf(imageUri!!)
                mUploadCallbackAboveL?.onReceiveValue(results)
                mUploadCallbackAboveL = null
            }
        }
    }

    /**
     * Back always goes to onBackPressed. Other keys go to the recognition fragment, and while none
     * exists they are reported as handled, so default key handling does not run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return frFragment?.onKeyDown(keyCode, event) ?: true
    }

    /**
     * Builds a chooser that offers a gallery pick for images plus one explicit capture intent per
     * installed camera activity. Each capture intent is told to write to a timestamped file under
     * Pictures/MyApp, for example IMG_1700000000000.jpg. That file's URI is kept in imageUri for
     * onActivityResultAboveL.
     */
    private fun take() {
        val imageStorageDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "MyApp"
        )
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs()
        }
        val file = File(
            imageStorageDir.toString() + File.separator + "IMG_"
                    + System.currentTimeMillis() + ".jpg"
        )
        imageUri = Uri.fromFile(file)
        val cameraIntents: MutableList<Intent> = ArrayList()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = packageManager
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        for (res in listCam) {
            val packageName = res.activityInfo.packageName
            // Each capture intent is pinned to one activity so the chooser lists every camera app
            // separately.
            val intent = Intent(captureIntent)
            intent.component =
                ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(packageName)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            cameraIntents.add(intent)
        }
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        val chooserIntent = Intent.createChooser(i, "Image Chooser")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE)
    }

    /**
     * Guards the face-count refresh against re-entry; it is set and cleared within a single
     * onReceive.
     */
    private var isRefreshFace = false
    /**
     * Dispatches on the typeParam extra. A finished download or a registration success refreshes
     * the face count, and an MQTT reconnect triggers a member sync. Any other value, including the
     * -1 default when the extra is missing, does nothing. Throwables are caught so a failing
     * refresh or sync does not escape onReceive.
     */
    private val broadcastProgress: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                val type = intent?.getIntExtra("typeParam", -1)
                val isHasList = type == BroadType.DOWNLOAD_FILE_OVER_ACTION.typeValue ||
                        type == BroadType.REGISTER_SUCCESS_ACTION.typeValue
                if (isHasList) {
                    if (isRefreshFace) {
                        return
                    }
                    isRefreshFace = true
                    findViewById<TextView>(R.id.tvRegister).text = ArcFaceManager.faceDisplayFormat()
                    isRefreshFace = false
                } else {
                    if (type == BroadType.MQTT_LOST_RECONNECT.typeValue) {
                        ArcFaceManager.syncMember()
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Created with the activity on the UI thread, so posted work runs there; showViewToast and its
     * timer use it to touch views.
     */
    private val handler = Handler()

    /**
     * The pending hide timer for the toast view; each new toast cancels it and starts a fresh
     * 2-second countdown.
     */
    private var toastTimer: Timer? = null
    /**
     * Shows text in the tvToast view and hides it about two seconds later; null text is ignored.
     * The view work is posted to handler, so callers on any thread reach the UI thread.
     */
    fun showViewToast(text: String?) {
        if (text == null) {
            return
        }
        handler.post {
            findViewById<TextView>(R.id.tvToast)?.text = text
            findViewById<TextView>(R.id.tvToast)?.visibility = View.VISIBLE
            toastTimer?.cancel()
            // Delay and period are both 2000 ms, and the action cancels the timer, so it fires
            // once. For example, toasts at 0 s and 1 s leave the view hidden at 3 s.
            toastTimer = timer(
                null, false, 2 * 1000, 2 * 1000
            ) {
                handler.post {
                    findViewById<TextView>(R.id.tvToast)?.visibility = View.INVISIBLE
                }
                toastTimer?.cancel()
            }
        }
    }

}
