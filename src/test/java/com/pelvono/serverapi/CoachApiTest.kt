/*
 * Exercises the coach client against the back-end. It reads the app config, picks a trainer by
 * name, then begins and ends that trainer's single lesson. Along the way it checks that the
 * reservation status moves to "2" and then to "3" with five sessions left. It then fetches trainer
 * and member together and runs face verification once access type 3 is configured. A second test
 * checks that a refused begin surfaces the server's own message.
 */
package com.pelvono.serverapi

import com.pelvono.serverapi.network.CoachApi
import org.junit.Assert.assertEquals
import org.junit.Test

class CoachApiTest : ServerTest() {
    /**
     * Lists page 1 of a trainer's lessons; every call here expects exactly one lesson back, since
     * callers use single().
     */
    private fun lessons(ptId: String, cardNo: String) = await { CoachApi.classList(1, ptId, cardNo, null, it) }.getOrThrow()

    @Test
    fun trainersLessonsAndFaceVerification() {
        assertEquals(1, await { CoachApi.getAppConfig(it) }.getOrThrow().access_type)
        val pt = await { CoachApi.ptList(null, it) }.getOrThrow().first { it.EmployeeName == "Coach Chen" }
        val lesson = lessons(pt.EmployeeID, pt.EmployeeCardNo).single()
        await { CoachApi.beginClass("", 100, 90f, 90f, lesson, pt, "ok", null, it) }.getOrThrow()
        assertEquals("2", lessons(pt.EmployeeID, pt.EmployeeCardNo).single().ReservationStatus)
        await { CoachApi.endClass("", 100, 90f, 90f, lesson, pt, "ok", null, it) }.getOrThrow()
        assertEquals(listOf("3", "5"), lessons(pt.EmployeeID, pt.EmployeeCardNo).single().run { listOf(ReservationStatus, StillNumber) })
        val both = await { CoachApi.getFingerPTAndMember(lesson.MemberID, pt.EmployeeCardNo, null, it) }.getOrThrow() as Map<*, *>
        assertEquals(lesson.MemberCardNo, (both["member"] as Map<*, *>)["card_no"])

        val face = picture(1)
        server.putMember("4", "20004", "Test 20004", "13900000014", face)
        // Changing access_type on the server alone is not enough: getAppConfig is called again so
        // the client reads 3 before faceVerification, which is then recorded as an access record.
        server.terminals[0].getAsJsonObject("config").addProperty("access_type", 3)
        await { CoachApi.getAppConfig(it) }.getOrThrow()
        assertEquals(-1f, await { CoachApi.faceVerification("20004", face.base64(), it) }.getOrThrow())
        assertEquals("face_verification pass", server.accessRecords.last().run { get("type") + " " + get("result") })
    }

    @Test
    fun refusalBecomesTheServersMessage() {
        await { CoachApi.getAppConfig(it) }.getOrThrow()
        // Overwriting the reservation id with R9, which the server does not hold, makes beginClass
        // fail.
        val lesson = lessons("E1", "T9001").single().apply { PTReservationID = "R9" }
        val pt = await { CoachApi.ptList(null, it) }.getOrThrow()[0]
        assertEquals("预约不存在", await { CoachApi.beginClass("", 1, 0f, 0f, lesson, pt, "", null, it) }.exceptionOrNull()!!.message)
    }
}
