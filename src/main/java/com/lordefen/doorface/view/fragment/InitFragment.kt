/*
 * Runs the app's startup sequence. It first activates the ArcFace engine, then runs InitHelper
 * initialization inside the activation's success callback. On success it picks the face source
 * from the app config and replaces itself with ArcRegisterFragment, passing the listener along. A
 * failure at either stage shows the message and an error image, then reports it to the listener.
 * Creating the view also starts the FloatLoger server with its floating window turned off and
 * clears old logs on a separate thread.
 */
package com.lordefen.doorface.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lordefen.doorface.BaseFragmentActivity
import com.lordefen.doorface.Constant
import com.lordefen.doorface.R
import com.lordefen.doorface.Utils.InitHelper
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.engine.BaseFaceEngine
import floatwindow.xishuang.float_lib.FloatLoger
import pl.droidsonroids.gif.GifImageView

/**
 * A listener passed in the constructor takes priority; otherwise the hosting activity must
 * implement InitListener.
 */
class InitFragment(listener: InitListener? = null) : BaseFragment() {

    /** Re-created by the system with no argument, the fragment reports to its activity. */
    val listener by lazy { listener ?: activity as InitListener }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_init, container, false)

        // Initialization starts before the logger server does.
        startInit()

        FloatLoger.ShowFloat=false
        FloatLoger.getInstance().startServer(view.context)
        // Clear old float logs in the background
        try {
            object : Thread() {
                override fun run() {
                    FloatLoger.getInstance().clearOutLog(7)
                }
            }.start()
        } catch (tx: Throwable) {
            tx.printStackTrace()
        }

        return view
    }



    override fun onDestroy() {
        super.onDestroy()
    }


    private fun startInit() {

        // If the fragment is not attached, it returns without reporting any failure to the
        // listener.
        val context = context ?: return



        ArcFaceHelper.active(context,
            object : BaseFaceEngine.ResultCallback {
                override fun onSuccess() {
                    InitHelper.startInit(context,
                            object : InitHelper.InitCallback {
                                override fun onSuccess() {

                                    // Branch order decides the result. With access_type 3 and
                                    // varify_type "0" the source is CUSTOM. With access_type 1 and
                                    // varify_type "0" it is BAIDU. Any other combination gives
                                    // ARC.
                                    ArcFaceHelper.faceSource = (when {
                                        Constant.appConfig.access_type == 3 -> ArcFaceHelper.FaceSource.CUSTOM
                                        Constant.appConfig.varify_type == "0" -> ArcFaceHelper.FaceSource.BAIDU
                                        else -> ArcFaceHelper.FaceSource.ARC
                                    })

                                    // This fragment never calls onInitSuccess itself; it hands the
                                    // listener to the next fragment.
                                    replace(ArcRegisterFragment(listener), BaseFragmentActivity.FragmentAnimateType.FADE)
                                }

                                override fun onFail(msg: String) {
                                    getView()?.findViewById<TextView>(R.id.tvState)?.text = msg
                                    getView()?.findViewById<GifImageView>(R.id.ivLoading)?.setImageResource(R.drawable.g2)
                                    listener.onInitFail(msg)
                                }

                                // A registration success reported during initialization is
                                // forwarded straight to the listener.
                                override fun onRegisterSuccess() {
                                       listener.onRegisterSuccess()
                                }
                            })

                }

                // Activation failure shows the same error state as initialization failure, and
                // InitHelper is never started.
                override fun onFail(msg: String) {
                    getView()?.findViewById<TextView>(R.id.tvState)?.text = msg
                    getView()?.findViewById<GifImageView>(R.id.ivLoading)?.setImageResource(R.drawable.g2)
                    listener.onInitFail(msg)
                }
            }
        )
    }

    /**
     * Implemented by the hosting activity when no listener is given to the constructor.
     */
    interface InitListener {
        fun onInitSuccess()
        fun onInitFail(msg: String)
        fun onRegisterSuccess()
    }

}
