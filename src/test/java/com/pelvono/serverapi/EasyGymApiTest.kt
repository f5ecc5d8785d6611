/*
 * Logs in as the EasyGym device and checks that login stores the token in ApiConfig and derives
 * the face group name from the shop. It also checks that bdConfig requests a face API token with
 * the client secret and that a push reply is recorded. A terminal with an unknown MAC is refused
 * with the server's message.
 */
package com.pelvono.serverapi

import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.network.BaiduFaceApi
import com.pelvono.serverapi.network.EasyGymApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EasyGymApiTest : ServerTest() {
    @Test
    fun loginBaiduConfigAndPushCallBack() {
        EasyGymApi.init(app)
        val login = await { EasyGymApi.login(6, it) }.getOrThrow()
        assertEquals(listOf("A01", login.token, "easygym_4"), listOf(login.device.device_no, ApiConfig.token, BaiduFaceApi.groupName))
        await { EasyGymApi.bdConfig(it) }.getOrThrow()
        assertTrue(server.requests.any { it["_path"] == "/oauth/2.0/token" && it["client_secret"] == "stub-client-secret" })
        await { EasyGymApi.jpushCallBack("reply", "601", "1", "1.0", it) }.getOrThrow()
        assertEquals("601 reply", server.callbacks.single().run { get("msg_no") + " " + get("receive_content") })
    }

    @Test
    fun errorCodeBecomesItsMessage() {
        EasyGymApi.init(app)
        // Changing the terminal's MAC on the server makes this device unknown to it, so login
        // fails.
        server.terminals[0].addProperty("mac", "00:00:00:00:00:01")
        assertEquals("设备未注册", await { EasyGymApi.login(6, it) }.exceptionOrNull()!!.message)
    }
}
