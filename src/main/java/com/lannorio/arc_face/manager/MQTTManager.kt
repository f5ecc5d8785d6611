/*
 * Keeps this device's face and member records in step with a shop-wide MQTT broker and answers
 * queries about them on a per-device topic. `connect` must run first: it derives the client name
 * and both topic strings, builds the client, installs the message callback and starts an
 * asynchronous connect that subscribes once it succeeds. Incoming JSON commands, keyed by
 * `opt_type`, update or delete Realm rows, trigger a full refresh or member sync, or publish a
 * text reply. Connection loss stops the camera preview and posts an event; automatic reconnection
 * resubscribes, resyncs and resumes the preview.
 */
package com.lannorio.arc_face.manager

import android.content.Context
import android.os.Handler
import android.util.Log
import com.pelvono.serverapi.convert.GsonUtil
import com.pelvono.serverapi.data.ApiConfig
import com.google.gson.JsonObject
import com.lordefen.ocmlogger.OCMLogger
import com.lannorio.arc_face.ArcFaceHelper
import com.lannorio.arc_face.realm.ArcFaceModel
import com.lannorio.arc_face.realm.ArcMemberModel
import com.lannorio.arc_face.realm.RealmManager
import com.lannorio.arc_face.service.ArcDownloadFaceService
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus

class MQTTManager {
    companion object {
        private const val TAG = "MQTTManager"
        private const val serverURITest = "tcp://203.0.113.11:1883"
        private const val serverURIDev = "tcp://203.0.113.10:1883"
    }

    /**
     * MAC address with colons removed, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; it serves
     * as the client id suffix, the username and the password.
     */
    private var name: String = ""
    /**
     * Topic shared by every device of the shop, e.g. "sync/face/12" for shop_id 12.
     */
    private var topicName: String = ""
    /**
     * Device-specific topic built from the raw MAC, so it keeps its colons; replies to query and
     * log-switch commands are published here.
     */
    private var shopTopicName: String = ""
    /**
     * Set only in `connect`, so calling `disconnect`, `subscribe` or `unsubscribe` before it
     * throws an uninitialized-property error that their `MqttException` handlers do not catch.
     */
    private lateinit var mqttClient: MqttAndroidClient

    /**
     * The no-argument constructor binds to the Looper of the thread that creates this object, so
     * posted work runs there and construction needs a Looper-bearing thread.
     */
    private val handler = Handler()
    @Suppress("UNCHECKED_CAST")
    fun connect(context: Context) {

        name = ApiConfig.macAddr.replace(":","")
        topicName = "sync/face/${ApiConfig.requestParams["shop_id"]}"
        shopTopicName = "sync/face/${ApiConfig.requestParams["shop_id"]}/${ApiConfig.macAddr}"

        // the broker can be pointed elsewhere (e.g. this machine) by the system property "arc_face.mqtt.uri"
        mqttClient = MqttAndroidClient(context, System.getProperty("arc_face.mqtt.uri", serverURIDev), "client_${DeviceManager.getDeviceType().name}_$name")
        mqttClient.setCallback(object : MqttCallbackExtended {
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                OCMLogger.write("收到MQTT $topic: $message")
                try {
                    // A missing field makes `get` return null and the following call throw; the
                    // catch below swallows it, so a malformed command is dropped without a reply.
                    // Unknown `opt_type` values match no branch and are ignored.
                    GsonUtil.fromJson(message.toString(), JsonObject::class.java).apply {
                        when (get("opt_type").asString) {
                            "1", "2" -> {
                                // Types 1 and 2 are handled alike: the old face for the card is
                                // removed, then member and face are written as an upsert by
                                // primary key.
                                val card_no = get("card_no").asString
                                ArcFaceManager.deleteFace(card_no)
                                RealmManager.newRealm.apply {
                                    // Member and its derived face row are written in one
                                    // transaction, so either both are stored or neither is.
                                    executeTransaction {
                                        val model = ArcMemberModel().apply {
                                            this.card_no = card_no
                                            name = get("name").asString
                                            mobile = get("mobile").asString
                                            face = get("face").asString
                                            is_enter = true
                                        }
                                        it.copyToRealmOrUpdate(model.toFace())
                                        it.copyToRealmOrUpdate(model)
                                    }
                                    // The Realm instance is opened per message, so it is closed
                                    // here on the callback thread before any further work.
                                    close()
                                }
                                // Face counting and the download service are started on the
                                // handler's thread rather than the MQTT callback thread.
                                handler.post {
                                    ArcFaceManager.refreshAllFaceSize()
                                    ArcDownloadFaceService.start(context)
                                }
                            }
                            "3" -> {
                                val card_no = get("card_no").asString
                                ArcFaceManager.deleteFace(card_no)
                                RealmManager.newRealm.apply {
                                    executeTransaction {
                                        // A card with no stored member is a no-op because of the
                                        // safe call.
                                        it.where(ArcMemberModel::class.java).equalTo("card_no", card_no).findFirst()?.deleteFromRealm()
                                    }
                                    close()
                                }
                                handler.post {
                                    ArcFaceManager.refreshAllFaceSize()
                                    ArcDownloadFaceService.start(context)
                                }
                            }
                            "4" -> {
                                ArcFaceManager.refreshAll()
                            }
                            "5" -> { //同步人员列表
                                ArcFaceManager.syncMember()
                            }
                            "6" -> { //查询会员，发送会员及人脸信息
                                get("card_no").asString.also { card_no ->
                                    RealmManager.newRealm.run {
                                        // Reply text is the member's info followed by one line per
                                        // face row for that card, or a fixed not-found message
                                        // when no member matches.
                                        var str: String = where(ArcMemberModel::class.java).equalTo("card_no", card_no).findFirst()?.let { member ->
                                            var info = member.info()
                                            where(ArcFaceModel::class.java).equalTo("card_no", member.card_no).findAll()?.forEach {
                                                info += "\n${it.info()}"
                                            }
                                            info
                                        } ?: "没有该会员"
                                        // Realm is closed before publishing, since the reply is
                                        // already a plain string.
                                        close()
                                        // QoS 1, not retained, so only currently connected
                                        // subscribers of the device topic receive the answer.
                                        mqttClient.publish(shopTopicName, str.toByteArray(), 1, false)
                                    }
                                }
                            }
                            "7" ->{ //改变注册日志开关
                                get("flag").asString.let {
                                    // Only the flag "1" turns logging on; any other value deletes
                                    // the switch file. The file's existence is the switch.
                                    val str = if (it == "1") {
                                        ArcFaceManager.registerLogSwitchFile.createNewFile()
                                        "下载注册日志已开启"
                                    } else {
                                        ArcFaceManager.registerLogSwitchFile.delete()
                                        "下载注册日志已关闭"
                                    }
                                    mqttClient.publish(shopTopicName, str.toByteArray(), 1, false)
                                }
                            }
                        }
                    }
                } catch (e: Throwable){
                    e.printStackTrace()
                }
            }

            override fun connectionLost(cause: Throwable?) {
                OCMLogger.write("MQTT 断开连接：Connection lost $cause")
                // A marker file records the lost connection alongside the UI event.
                ArcFaceManager.connectionLost.createNewFile()
                ArcFaceHelper.stopPreview()
                EventBus.getDefault().post(ArcFaceManager.FaceManagerEvent(ArcFaceManager.FaceManagerEventType.NET_DISCONNECT))
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?){ }

            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                OCMLogger.write("MQTT 已连接：connectComplete reconnect=$reconnect，$serverURI")
                // The first connect arrives with `reconnect` false and is subscribed by
                // `tryConnect`'s success listener instead. After an automatic reconnect the clean
                // session has dropped all subscriptions, so they are renewed here, and members are
                // resynced to cover commands missed while offline.
                if (reconnect) {
                    ArcFaceManager.syncMember()
                    subscribe()

                    ArcFaceHelper.startPreview()
                    EventBus.getDefault().post(ArcFaceManager.FaceManagerEvent(ArcFaceManager.FaceManagerEventType.NET_RECONNECT))
                }
            }

        })
        tryConnect()
    }

    private fun tryConnect() {
        MqttConnectOptions().let {
            it.userName = name
            it.password = name.toCharArray()
            // Automatic reconnect is what later drives `connectComplete` with `reconnect` true.
            it.isAutomaticReconnect = true
            // A clean session means the broker keeps no subscriptions or queued QoS 1 messages
            // across disconnects.
            it.isCleanSession = true

            try {
                // Asynchronous: this returns before the connection exists, and failures reach
                // `onFailure` only by logging, with no retry from here.
                mqttClient.connect(it, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        OCMLogger.write("Mqtt Connection success $asyncActionToken")

                        subscribe()
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        OCMLogger.write("Mqtt Connection failure $exception")
                        exception?.printStackTrace()
                    }
                })
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }
    }

    fun disconnect() {
        // Unsubscribe is asynchronous and not awaited, so the disconnect below can start before
        // the broker confirms it.
        unsubscribe()

        try {
            mqttClient.disconnect(null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Disconnected")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to disconnect")
                }
            })

        } catch (e: MqttException) {
            e.printStackTrace()
        }

    }

    fun subscribe(qos: Int = 1) {
        try {
            // Both topics are subscribed in one request with the same QoS for each.
            mqttClient.subscribe(arrayOf(topicName, shopTopicName), intArrayOf(qos, qos), null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    asyncActionToken?.topics?.forEach {
                        OCMLogger.write("MQTT: Subscribed to $it")
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    // The failure message names only the shop topic, even though both topics were
                    // requested.
                    OCMLogger.write("MQTT: Failed to subscribe $topicName")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    fun unsubscribe() {
        try {
            // Uses the same topic strings as `subscribe`, which stay fixed until `connect` runs
            // again.
            mqttClient.unsubscribe(arrayOf(topicName, shopTopicName), null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    asyncActionToken?.topics?.forEach {
                        OCMLogger.write("MQTT: Unsubscribed to $it")
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    asyncActionToken?.topics?.forEach {
                        OCMLogger.write("MQTT: Unsubscribed Failed to $it, $exception")
                    }
                }

            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

}
