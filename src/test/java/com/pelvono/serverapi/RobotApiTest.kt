/*
 * Drives RobotApi end to end against the back-end from ServerTest: device info and configuration,
 * face search and the check-in methods, bracelet borrow and return on the older callbacks and on
 * the access type 3 flow, WeChat pay orders, face binding, logs, versions and download. It also
 * covers a refusal and the request log. Most checks read what the server recorded in accessRecords
 * and callbacks, whose order follows the calls. Each test starts from a new server, so members and
 * orders are added inside the test.
 */
package com.pelvono.serverapi

import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.data.OrderResultModel.PayStatusType
import com.pelvono.serverapi.network.ApiClientFactory
import com.pelvono.serverapi.network.IRobotApi
import com.pelvono.serverapi.network.RobotApi
import com.pelvono.serverapi.network.RobotApi.BackCallBackType
import com.pelvono.serverapi.network.RobotApi.CallBackType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class RobotApiTest : ServerTest() {
    /**
     * A kind 0 picture, used as the face of the members added below.
     */
    private val face = picture(0)

    /**
     * Adds a member in shop "4" whose QR code is "QR" plus the card number and whose NFC number is
     * "NFC" plus the card number, as the check-in calls below send them.
     */
    private fun member(cardNo: String, mobile: String, vararg faces: ByteArray) {
        server.putMember("4", cardNo, "Test $cardNo", mobile, *faces)
        server.getMember(cardNo).apply { addProperty("qr_code", "QR$cardNo"); addProperty("nfc_no", "NFC$cardNo") }
    }

    @Test
    fun deviceAndConfiguration() {
        assertEquals("A01", await { RobotApi.getEquipmentInfo(it) }.getOrThrow().brakemachine_no)
        // getEquipmentInfo is expected to have stored the shop id in ApiConfig.requestParams.
        assertEquals("4", ApiConfig.requestParams["shop_id"])
        assertEquals("stub_preset", await { RobotApi.getAppConfig(it) }.getOrThrow()!!.api_preset)
        assertEquals("https://demo.api.example/openapi/", ApiConfig.appConfig!!.url_prefix)
        server.terminals[0].getAsJsonObject("config").addProperty("logo_display_type", "2")
        assertEquals("NOT_DISPLAY", await { RobotApi.getDisplayConfig(it) }.getOrThrow().logoDisplayType.name)
        assertFalse(await { RobotApi.verifyDate(it) }.getOrThrow()!!.isActived())
        // Activation is refused, so verifyDate still reports not active afterwards.
        assertEquals("激活失败", await { RobotApi.activation(it) }.exceptionOrNull()!!.message)
        assertFalse(await { RobotApi.verifyDate(it) }.getOrThrow()!!.isActived())
        // The terminal starts with 50 left; the one check-in in membersAndCheckIn lowers it to 49.
        assertEquals(50, await { RobotApi.surplusCount(it) }.getOrThrow())
    }

    @Test
    fun membersAndCheckIn() {
        member("20001", "13900000011", face)
        assertEquals("20001", await { RobotApi.searchUser(face.base64(), "f.jpg", it) }.getOrThrow()!!.user_list[0].card_no)
        await { RobotApi.checkIn("20001", 99f, "", 120, it) }.getOrThrow()
        assertEquals(49, await { RobotApi.surplusCount(it) }.getOrThrow())
        assertEquals("Test 20001", await { RobotApi.getMemberByCardNo("20001", 99f, "", 120, it) }.getOrThrow()!!.name)
        assertEquals("20001", await { RobotApi.getMemberByMobile("13900000011", it) }.getOrThrow()[0]!!.card_no)
        await { RobotApi.passwordVerify("246810", it) }.getOrThrow()
        assertEquals("20001", await { RobotApi.checkInQrCode("QR20001", 1, null, it) }.getOrThrow())
        await { RobotApi.checkInNfc("NFC20001", null, it) }.getOrThrow()
        // Only the three check-ins are expected as access records, in call order; searchUser, the
        // lookups and passwordVerify add none.
        assertEquals(listOf("CheckIn pass", "CheckInQrCode pass", "CheckInNfc pass"),
            server.accessRecords.map { it["type"] + " " + it["result"] })
        // After a switch of host, the QR check-in goes to the new one.
        RobotApi.setIsDemo(false)
        try {
            await { RobotApi.checkInQrCode("QR20001", 1, null, it) }.getOrThrow()
            assertEquals("api.example", server.requests.last()["_host"])
        } finally {
            RobotApi.setIsDemo(true)
        }
    }

    @Test
    fun braceletsOnTheOldPathAndTheOpenPlatform() {
        member("20002", "13900000012", face)
        // Under the default access type, borrow and return go through BorrowCallBack and
        // BackCallBack.
        await { RobotApi.borrowCallBack("20002", CallBackType.SUCCESS, 99f, "", "120", "B1", null, it) }.getOrThrow()
        await { RobotApi.backCallBack("B1", "C1", null, BackCallBackType.CALLBACK, it) }.getOrThrow()
        // With access type 3 fetched again, customFaceVerify finds member 20002 by face, and
        // borrowCallBack is expected to hand its result back unchanged.
        server.terminals[0].getAsJsonObject("config").addProperty("access_type", 3)
        await { RobotApi.getAppConfig(it) }.getOrThrow()
        val borrowed = await { RobotApi.customFaceVerify("", face.base64(), null, it) }.getOrThrow()
        assertEquals("20002", server.accessRecords.last()["card_no"])
        assertEquals(borrowed, await { RobotApi.borrowCallBack("", CallBackType.SUCCESS, 0f, "", "", "B2", borrowed, it) }.getOrThrow())
        // Return on this path takes two calls: CHECK first, whose result is then passed to
        // CALLBACK.
        val back = await { RobotApi.backCallBack("B2", "", null, BackCallBackType.CHECK, it) }.getOrThrow()
        await { RobotApi.backCallBack("B2", "", back as String, BackCallBackType.CALLBACK, it) }.getOrThrow()
        // Five callback types in order: two from the old path, then borrow, CHECK and CALLBACK of
        // the open platform; customFaceVerify adds an access record, not a callback.
        assertEquals(listOf("BorrowCallBack", "BackCallBack", "borrow_bracelet_call_back", "back_bracelet", "back_bracelet_call_back"),
            server.callbacks.map { it["type"] })
    }

    @Test
    fun weChatPay() {
        val order = await { RobotApi.getPaymentCode(10f, 50f, null, it) }.getOrThrow()!!
        assertTrue(order.code_url.endsWith(order.order_no))
        assertEquals(PayStatusType.WAIT_PAY, await { RobotApi.searchOrder(order.order_no, it) }.getOrThrow()!!.payStatus)
        // payOrder marks the order paid on the server, so the next search reports SUCCESS.
        server.payOrder(order.order_no)
        assertEquals(PayStatusType.SUCCESS, await { RobotApi.searchOrder(order.order_no, it) }.getOrThrow()!!.payStatus)
        await { RobotApi.orderCallBack(order.order_no, "B3", RobotApi.BraceletStatusType.SUCCESS, it) }.getOrThrow()
        assertEquals("2", server.orders[order.order_no]!!["bracelet_status"].asString)
    }

    @Test
    fun faceBinding() {
        // No faces are passed, so the member starts unbound with is_bind 0.
        member("20003", "13900000013")
        val info = await { RobotApi.getCodeUserInfoMode("13900000013", null, it) }.getOrThrow()
        assertEquals(0, info.is_bind)
        // bindFace takes mobile, card number and interface id from the lookup; afterwards the same
        // face finds card 20003 by search.
        await { RobotApi.bindFace(info.mobile, info.card_no, info.interface_id, face.base64(), null, it) }.getOrThrow()
        assertEquals(1, await { RobotApi.getCodeUserInfoMode("13900000013", null, it) }.getOrThrow().is_bind)
        assertEquals("20003", await { RobotApi.searchUser(face.base64(), "f.jpg", it) }.getOrThrow()!!.user_list[0].card_no)
    }

    @Test
    fun logsAndVersions() {
        await { RobotApi.runningLog("door opened", it) }.getOrThrow()
        await { RobotApi.offLineDataUpload("""[{"card_no":"10001"}]""", it) }.getOrThrow()
        assertEquals(0.0, await { RobotApi.startUpDeviceLog(6, "model", "", "v2", it) }.getOrThrow())
        await { RobotApi.jpushCallBack("601", "done", completed = it) }.getOrThrow()
        assertEquals(listOf("RunningLog", "OffLineDataUpload", "StartUpDeviceLog", "JpushCallBack"), server.callbacks.map { it["type"] })
        assertEquals(listOf("door opened", "done"), listOf(server.callbacks[0]["data"], server.callbacks[3]["msg_rec"]))
        val version = await { RobotApi.getVersion(it) }.getOrThrow()
        assertEquals("2.1.0_210", version.version)
        assertEquals(listOf(version.url), await { RobotApi.getVersionList(it) }.getOrThrow()!!.map { it.url })
        // download returns the raw response, and its body bytes must equal the object stored for
        // that version's file.
        val file = await { RobotApi.download(version.url, it) }.getOrThrow()!!.body()!!.bytes()
        assertArrayEquals(server.getObject("ocmapp", "ocm_robot/gp8-231201.apk"), file)
    }

    @Test
    fun refusalBecomesTheServersMessage() {
        assertEquals("密码错误", await { RobotApi.passwordVerify("000000", it) }.exceptionOrNull()!!.message)
    }

    @Test
    fun requestLoggingOffStillAnswersAndHidesOnlyAnImage() {
        // Builds the API directly and calls RobotApi.request with isWriteRequestLog false; both
        // answers must still arrive.
        val api = ApiClientFactory.create<IRobotApi>(RobotApi.apiHost)
        server.terminals[0].addProperty("surplus_count", 3)
        assertEquals(3, await<Result<Int>> { RobotApi.request(api.surplusCount(), it, isWriteRequestLog = false) }.getOrThrow())
        member("20004", "13900000014", face)
        await<Result<Any>> { RobotApi.request(api.searchUser("f.jpg", 0, face.base64()), it, isWriteRequestLog = false) }.getOrThrow()
        // POST params lines are still logged under OCM-Logger: the first ends with the device
        // MODEL, and the second shows the image replaced by a fixed text with none of its base64.
        val params = ShadowLog.getLogsForTag("OCM-Logger").map { it.msg }.filter { it.contains("POST params") }
        assertTrue(params[0].endsWith("MODEL=" + android.os.Build.MODEL))
        assertTrue(params[1].contains("image=图片不写日志") && !params[1].contains(face.base64().take(20)))
    }
}
