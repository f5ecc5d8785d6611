/*
 * Sends member commands as JSON over a local MQTT broker and checks that `MQTTManager` changes the
 * Realm member and face tables and answers on the reply topic. The test client publishes on
 * sync/face/<shop_id> and listens on that topic followed by the MAC address, which is why both
 * values are set first. `until` runs the main looper on every pass, so callbacks posted to the
 * main thread get to run.
 */
package com.lannorio.arc_face

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.lannorio.arc_face.manager.ArcFaceManager
import com.lannorio.arc_face.manager.MQTTManager
import com.lannorio.arc_face.realm.ArcFaceModel
import com.lannorio.arc_face.realm.ArcMemberModel
import com.lannorio.arc_face.realm.RealmManager
import com.pelvono.serverapi.data.ApiConfig
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class MqttMemberCommandsTest {
    private val replies = LinkedBlockingQueue<String>()
    private lateinit var server: MqttClient

    /**
     * QoS 1, not retained.
     */
    private fun send(json: String) = server.publish("sync/face/7", json.toByteArray(), 1, false)

    private fun until(condition: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Each read opens its own Realm and closes it after mapping; for example, one member yields
     * ["M2:Cy"].
     */
    private fun members() = RealmManager.newRealm.run { where(ArcMemberModel::class.java).findAll().map { "${it.card_no}:${it.name}" }.also { close() } }

    private fun faces() = RealmManager.newRealm.run { where(ArcFaceModel::class.java).findAll().map { it.face_no }.also { close() } }

    @Test
    fun memberCommandsFromTheBrokerChangeTheLibrary() {
        val app = RuntimeEnvironment.getApplication()
        ApiConfig.macAddr = "AA:BB:CC:DD:EE:FF"
        ApiConfig.requestParams["shop_id"] = "7"
        val broker = host.AppHost.startBroker()
        val uri = System.getProperty("arc_face.mqtt.uri")
        // Android's part: bind MqttAndroidClient to the Paho service
        val service = Robolectric.buildService(MqttService::class.java).create().get()
        // `MqttAndroidClient` binds to `MqttService`; this hands it the service's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), service.onBind(Intent()))
        await<Unit> { done -> ArcFaceManager.clearAllFaces { done(Unit) } }

        server = MqttClient(uri, "server", MemoryPersistence())
        server.connect()
        server.subscribe("sync/face/7/AA:BB:CC:DD:EE:FF") { _, message -> replies += String(message.payload) }
        val mqtt = MQTTManager()
        mqtt.connect(app)
        // Repeats the query until it is answered. A message published before `MQTTManager` has
        // subscribed is not retained, so it would be lost.
        until { send("""{"opt_type":"6","card_no":"none"}"""); Thread.sleep(200); "没有该会员" in replies }

        send("""{"opt_type":"1","card_no":"M1","name":"Ann","mobile":"138","face":"a.jpg,b.jpg"}""")
        // Two faces give face numbers M1 and M1_1: the first face takes the card number and the
        // next one gets a suffix.
        until { faces() == listOf("M1", "M1_1") }
        send("""{"opt_type":"2","card_no":"M1","name":"Bob","mobile":"138","face":"c.jpg"}""")
        // An update replaces both the name and the face list, leaving one face.
        until { faces() == listOf("M1") && members() == listOf("M1:Bob") }
        // Cleared so the following check only sees the answer to the next query.
        replies.clear()
        send("""{"opt_type":"6","card_no":"M1"}""")
        // The query answer lists the name, the card number, and each face number with its state.
        until { replies.any { it.startsWith("会员姓名: Bob, 卡号: M1") && "人脸号: M1, 未注册" in it } }
        send("""{"opt_type":"7","flag":"1"}""")
        // Flag 1 turns the registration log on, shown both by the reply and by the switch file.
        until { "下载注册日志已开启" in replies && ArcFaceManager.registerLogSwitchFile.exists() }
        send("""{"opt_type":"3","card_no":"M1"}""")
        until { members().isEmpty() && faces().isEmpty() }
        send("""{"opt_type":"1","card_no":"M2","name":"Cy","mobile":"139","face":"d.jpg"}""")
        until { members() == listOf("M2:Cy") }
        send("""{"opt_type":"4"}""")
        // `opt_type` 4 clears every member and face, and `syncNo` goes back to -1.
        until { members().isEmpty() && faces().isEmpty() }
        assertEquals(-1, com.lannorio.arc_face.manager.ArcConfigManager.syncNo)

        mqtt.disconnect()
        server.disconnect()
        broker.stopServer()
    }
}
