/*
 * Declares an open IntentService whose onHandleIntent does nothing, with a start helper and
 * constants for the broadcast action and extra keys.
 */
package com.lannorio.arc_face.service

import android.app.IntentService
import android.content.Context
import android.content.Intent

open class ArcRegisterFaceIntentService: IntentService {

    constructor(): super("ArcRegisterFaceIntentService") {
        TAG = ArcRegisterFaceIntentService::class.java.simpleName
    }

    /**
     * Even when a subclass passes its own worker name, TAG is still this base class's simple name.
     */
    constructor(s: String): super(s) {
        TAG = ArcRegisterFaceIntentService::class.java.simpleName
    }


    companion object {

        const val broadCastTAG = "com.lordefen.smartrobot.service.ArcRegisterFaceIntentService"
        const val typeParam = "typeParam"
        const val valueParam = "typeValueParam"
        const val featureParam = "featureParam"

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, ArcRegisterFaceIntentService::class.java)
            context.startService(intent)

        }
    }


    val TAG : String

    override fun onHandleIntent(intent: Intent?) {
    }
}
