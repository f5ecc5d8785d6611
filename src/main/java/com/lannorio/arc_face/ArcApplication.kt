/*
 * Initializes Realm once when the application process starts.
 */
package com.lannorio.arc_face

import android.app.Application
import io.realm.Realm

open class ArcApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // 调用初始函数 放在Application中调用
        Realm.init(this)
    }
}
