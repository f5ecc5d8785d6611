/*
 * Restarts the app through an alarm and checks a server for a newer version. The longer appUpdate
 * saves version, name, shop_id and addr in this object's fields and then calls the shorter one.
 * The shorter one sends those fields as request parameters to the update manager, so calling it
 * first sends empty strings. The completed callback gets false when no new version exists or when
 * the update dialog's listener fires.
 */
package com.pelvono.base.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.vector.update_app.UpdateAppManager
import com.vector.update_app.UpdateCallback
import kotlin.system.exitProcess

object AppHelper {

  private var version: String = ""
  private var name: String = ""
  private var shop_id: String = ""
  private var addr: String = ""

  /**
   * Sets an RTC alarm to start the given activity about 300 ms from now, then ends the process so
   * the alarm relaunches it; a null context does nothing.
   */
  public fun restartApp(context: Context?, cls: Class<*>) {
    if (null == context) return

    val restartService: PendingIntent =
      PendingIntent.getActivity(context, 123456, Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
    var mgr: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, restartService)
    exitProcess(0)
  }

  public fun appUpdate(
    activity: Activity,
    version: String,
    name: String,
    shop_id: String,
    addr: String,
    noNewAppTip: Boolean = false, completed: ((Boolean) -> Unit)? = null
  ) {
    this.version = version
    this.name = name
    this.shop_id = shop_id
    this.addr = addr

    appUpdate(activity, noNewAppTip, completed)
  }

  public fun appUpdate(activity: Activity, noNewAppTip: Boolean = false, completed: ((Boolean) -> Unit)? = null) {
    // The values come from the last full appUpdate call and stay in place for later calls.
    val params: MutableMap<String, String> = HashMap()
    params.put("version", version)
    params.put("name", name)
    params.put("shop_id", shop_id)
    params.put("addr", addr)
    UpdateAppManager.Builder()
      //当前的activity
      .setActivity(activity)
      //更新地址
      .setUpdateUrl("https://app-server.example/api/AppUpdate/update")
      .handleException { e -> e.printStackTrace() }
      //实现httpManager接口的对象
      .setHttpManager(UpdateAppHttpUtil())
      .setUpdateDialogFragmentListener { completed?.invoke(false) }
      .setParams(params)
      .build()
      .checkNewApp(object : UpdateCallback() {

        // Only the no-new-version case is handled here, and its toast shows only when noNewAppTip
        // is true.
        override fun noNewApp(error: String) {
          completed?.invoke(false)
          if (noNewAppTip) {
            Toast.makeText(activity, "没有新版本", Toast.LENGTH_SHORT).show()
          }
        }
      })
  }

}
