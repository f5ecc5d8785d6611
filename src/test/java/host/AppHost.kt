package host

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.lordefen.doorface.view.MainActivity
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.server.BackendServer
import java.io.File
import java.net.ServerSocket
import java.util.Properties
import java.security.Permission
import java.time.Duration

/**
 * Plays Android's part for the app under Robolectric: launches MainActivity with its permissions
 * granted, runs the services the app starts until they stop, tells the app which of them run and
 * whether its task is in front, runs the main looper alongside real time, and when the app ends
 * its process to restart, relaunches what its alarm names.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val startIds = mutableMapOf<String, Int>()
    private var servicesOf: Application? = null
    lateinit var current: ActivityController<MainActivity>
    val activity: MainActivity get() = current.get()
    var restarts = 0

    private class ProcessExit : SecurityException("process exit")

    @Volatile
    private var interceptExit = false

    @Volatile
    private var exited = false

    init {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                if (interceptExit) {
                    exited = true
                    throw ProcessExit()
                }
            }
        })
    }

    fun launch(intent: Intent? = null, grant: Boolean = true): MainActivity {
        newProcess()
        if (grant) shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        // the Paho service MqttAndroidClient binds
        val mqtt = Robolectric.buildService(MqttService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), mqtt.onBind(Intent()))
        current = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** Runs the started services, then the main looper, for up to ms of real time or until done. */
    fun pump(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            interceptExit = true
            try {
                startServices()
                receiversOnActivity()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            } catch (e: Throwable) {
                if (generateSequence(e) { it.cause }.none { it is ProcessExit }) throw e
                restart()
            } finally {
                interceptExit = false
            }
            if (exited) restart() // the app caught the exit; a process cannot
            if (until()) return true
            Thread.sleep(50)
        }
        return until()
    }

    /** The process ended: its services, receivers and activity go, then the alarm it set starts the app again. */
    private fun restart() {
        exited = false
        restarts++
        services.keys.toList().forEach { stop(it) }
        runCatching { current.pause().stop().destroy() }
        shadowOf(app).clearRegisteredReceivers()
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = shadowOf(alarmManager).nextScheduledAlarm ?: return
        alarmManager.cancel(alarm.operation)
        launch(shadowOf(alarm.operation).savedIntent)
    }

    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        newProcess()
        // stopService, stopSelf() and stopSelf(the last start's id) end a service, as on Android
        generateSequence { shadowOf(app).nextStoppedService }.forEach { stop(it.component?.className) }
        services.filter { (name, c) -> shadowOf(c.get()).run { isStoppedBySelf && stopSelfId in setOf(0, startIds[name]) } }
            .keys.forEach { stop(it) }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            startIds[name] = (startIds[name] ?: 0) + 1
            controller.withIntent(intent).startCommand(0, startIds[name]!!)
        }
        // what the app reads of Android: the services that run and, while its activity is in front, its task
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        am.setServices(services.keys.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } })
        val front = ::current.isInitialized && activity.lifecycle.currentState == Lifecycle.State.RESUMED
        am.setTasks(if (front) listOf(ActivityManager.RunningTaskInfo().apply { topActivity = activity.componentName }) else listOf())
    }

    /** A new test's application is a new process: the services of the one before it end first. */
    private fun newProcess() {
        if (servicesOf !== app) services.keys.toList().forEach { stop(it) }
        servicesOf = app
    }

    private fun stop(name: String?) {
        services.remove(name)?.let { runCatching { it.destroy() } }
        startIds.remove(name)
    }

    /** The visible texts on screen, in layout order. */
    fun texts(activity: Activity = this.activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** An MQTT broker on a free port of this machine, with the app's client pointed at it. */
    fun startBroker(): Server {
        val port = ServerSocket(0).use { it.localPort }
        val broker = Server()
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "$port")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
        }))
        System.setProperty("arc_face.mqtt.uri", "tcp://127.0.0.1:$port")
        return broker
    }

    /** Runs block with the stand-in back-end and an MQTT broker (the client pointed at it) up. */
    fun <T> withServer(block: (BackendServer) -> T): T {
        val server = BackendServer()
        server.start()
        val broker = startBroker()
        try {
            return block(server)
        } finally {
            broker.stopServer()
            server.stop()
        }
    }

    // ---- issue 9: receivers registered on the activity ----

    /**
     * Android hands a receiver the context it was registered on (here the activity); Robolectric
     * hands it the sender's. Such receivers get the activity (unregistering them then fails).
     */
    private fun receiversOnActivity() {
        if (!::current.isInitialized) return
        val activity = activity
        for (w in shadowOf(app).registeredReceivers) {
            if (w.context !== activity.baseContext || w.broadcastReceiver is OnContext) continue
            w.broadcastReceiver = OnContext(w.broadcastReceiver, activity)
        }
    }

    private class OnContext(val receiver: BroadcastReceiver, val context: Context) : BroadcastReceiver() {
        override fun onReceive(sender: Context, intent: Intent) = receiver.onReceive(context, intent)
    }
}

// ---- Camera frames (issue 7): hands the cameras the app opened (HostCamera) a picture as preview frames.

/** Hands every opened camera (RGB and IR) the picture as one NV21 preview frame of its size. */
fun AppHost.showPicture(picture: Bitmap) {
    val w = picture.width
    val h = picture.height
    val px = IntArray(w * h).also { picture.getPixels(it, 0, w, 0, 0, w, h) }
    val nv21 = ByteArray(w * h * 3 / 2) { i ->
        if (i < w * h) ((77 * (px[i] shr 16 and 255) + 150 * (px[i] shr 8 and 255) + 29 * (px[i] and 255)) shr 8).toByte()
        else 128.toByte()
    }
    HostCamera.opened.forEach { camera ->
        camera.parameters.setPreviewSize(w, h)
        shadowOf(camera).invokePreviewCallback(nv21)
    }
}
