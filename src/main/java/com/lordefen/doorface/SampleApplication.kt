package com.lordefen.doorface

import com.lannorio.arc_face.ArcApplication
import com.lordefen.ocmlogger.OCMLogger
import com.pelvono.serverapi.data.ApiConfig
import org.xutils.x

/**
 * Sets up Realm (ArcApplication), the API configuration and xUtils before any screen or API
 * object is used.
 */
class SampleApplication : ArcApplication() {
    companion object {
        @JvmStatic
        fun writeLog(msg: String) {
            OCMLogger.write(msg)
        }
    }

    override fun onCreate() {
        super.onCreate()
        ApiConfig.init(this)
        x.Ext.init(this)
    }
}
