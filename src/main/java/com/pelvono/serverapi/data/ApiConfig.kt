/*
 * Acts as a process-wide store of device identity, app settings and the requestParams map sent
 * with requests. init must run first: it keeps a weak reference to the context, resolves MAC
 * address, version and serial, fills the base request keys and sets isInit. setup later adds the
 * shop and brakemachine keys and the liveness mode from equipment data. The custom setters copy
 * each new value into requestParams, so the map stays in step with the fields.
 */
package com.pelvono.serverapi.data

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.pelvono.base.bean.AppConfigModel
import com.pelvono.base.bean.EquipmentInfoBean
import com.pelvono.serverapi.R
import java.lang.ref.WeakReference
import java.net.NetworkInterface
import java.util.Locale

object ApiConfig {
    var isInit = false
        private set
    var appConfig: AppConfigModel? = null
    var weakContext: WeakReference<Context>? = null
        private set

    /**
     * Writes both the addr and mac_addr keys, so the two always carry the same value.
     */
    var macAddr: String = ""
        set(value) {
            field = value
            requestParams["addr"] = value
            requestParams["mac_addr"] = value
        }
    var androidNo: String = ""
        set(value) {
            field = value
            requestParams["device_no"] = value
        }
    var version: String = ""
        private set
    private var shopId: String = ""
    private var shopName: String = ""
    private var brakemachineNo : String = "0"
    var token: String = ""
    // type： NONE 、NORMAL、HIGH
    var livenessMode: LivenessMode = LivenessMode.NONE
    var language: String = "zh"
        set(value) {
            field = value
            requestParams["language"] = value
        }
    var locale: Locale = Locale.SIMPLIFIED_CHINESE
    var writeRequest = true
    var writeResponse = true
    var requestParams = HashMap<String,String>()

    /**
     * live_mode 1 maps to NORMAL and 2 to HIGH; any other value, such as 0, falls back to NONE.
     */
    fun setup(equipmentInfo: EquipmentInfoBean) {
        shopId = equipmentInfo.shop_id.toString()
        shopName = equipmentInfo.shop_name
        brakemachineNo = equipmentInfo.brakemachine_no
        livenessMode = when(equipmentInfo.live_mode) {
            1 -> LivenessMode.NORMAL
            2 -> LivenessMode.HIGH
            else -> LivenessMode.NONE
        }
        requestParams["shop_id"] = shopId
        requestParams["brakemachine_no"] = brakemachineNo
    }

    fun init(context: Context) {
        // Assigned before getVersionName runs, because that method reads weakContext and would
        // otherwise return its no-version fallback.
        weakContext = WeakReference(context)
        macAddr = getLocalMac(context)
        version = getVersionName()
        androidNo = Build.SERIAL
        requestParams["v"] = version
        requestParams["addr"] = macAddr
        requestParams["mac_addr"] = macAddr
        requestParams["language"] = language
        requestParams["device_no"] = androidNo
        requestParams["key"] = "ocm_robot"
        isInit = true
    }

    /**
     * Returns false when init never ran or the weak context has been collected, and also when
     * there is no active network.
     */
    fun isNetworkAvailable(): Boolean {
        val manager = (weakContext?.get()
            ?: return false).applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isAvailable ?: false
    }

    private fun getVersionName(): String {
        val context = weakContext?.get() ?: return "no version name"
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Joins name and code with an underscore, so versionName 1.2 and versionCode 12 give
            // 1.2_12; a missing package falls back to the app name string.
            packageInfo.versionName + "_" + packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            context.getString(R.string.app_name)
        }
    }

    /**
     * Tries each source only if the previous one gave null: on API 29 and up the device-admin
     * Wi-Fi MAC when that admin is active, then the wlan0 and eth0 interfaces, then ANDROID_ID.
     */
    private fun getLocalMac(context: Context):String {
        var mac: String? = null
        if (Build.VERSION.SDK_INT>=29) {
            val mDA = DeviceAdminReceiver()
            val manager: DevicePolicyManager = mDA.getManager(context)
            val who: ComponentName = mDA.getWho(context)
            if(manager.isAdminActive(who)) {
                mac = manager.getWifiMacAddress(who)
            }
            Log.d("TAG", "getLocalMac: getWifiMacAddress = $mac")
        }
        if (mac == null) {
            mac = getMac("wlan0")
            Log.d("TAG", "getLocalMac: wlan0 = $mac")
        }
        if(mac == null) {
            mac = getMac("eth0")
            Log.d("TAG", "getLocalMac: eth0 = $mac")
        }
        if(mac == null) {
            mac = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
        return mac!!
    }

    private fun getMac(name: String):String? {
        val netWorkInterfaces = NetworkInterface.getNetworkInterfaces()
        while (netWorkInterfaces.hasMoreElements()) {
            val netWork = netWorkInterfaces.nextElement()
            netWork.hardwareAddress?.also {addressBytes ->
                if (addressBytes.isEmpty()) return@also
                val sb = StringBuilder()
                for (b in addressBytes) {
                    // Each byte becomes two lowercase hex digits plus a colon, and the trailing
                    // colon is then dropped, so bytes 0x0a and 0xff give 0a:ff.
                    sb.append(String.format("%02x:", b))
                }
                if (sb.isNotEmpty()) {
                    sb.deleteCharAt(sb.length - 1)
                }
                val address = sb.toString()
                Log.e("MACAddress", "netWork.name = ${netWork.name} - $address")
                // Every interface with a non-empty hardware address is formatted and logged, but
                // only the first one whose name matches is returned.
                if (netWork.name == name) {
                    return address
                }
            }
        }
        return null
    }

    /**
     * Each constant's params string is identical to its name.
     */
    enum class LivenessMode(val params: String) {
        NONE("NONE"),
        NORMAL("NORMAL"),
        HIGH("HIGH")
    }
}
