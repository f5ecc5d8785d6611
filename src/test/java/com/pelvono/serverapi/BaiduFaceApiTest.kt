/*
 * Checks the face API client against the back-end that ServerTest starts. After auth, a stored
 * member's picture is found by search and searchLive. Detection counts one face in that picture
 * and none in a blank one, and an error reply reaches the caller as the app's localized message.
 */
package com.pelvono.serverapi

import com.pelvono.serverapi.network.BaiduFaceApi
import org.junit.Assert.assertEquals
import org.junit.Test

class BaiduFaceApiTest : ServerTest() {
    @Test
    fun tokenSearchAndDetect() {
        val face = picture(0)
        server.putMember("4", "20005", "Test 20005", "13900000015", face)
        await { BaiduFaceApi.auth(it) }.getOrThrow()
        assertEquals("20005", await { BaiduFaceApi.search(face.base64(), "f.jpg", completed = it) }.getOrThrow().user_list[0].user_id)
        assertEquals("20005", await { BaiduFaceApi.searchLive(face.base64(), "f.jpg", completed = it) }.getOrThrow().user_list[0].user_id)
        assertEquals(1, await { BaiduFaceApi.detectImage(face.base64(), completed = it) }.getOrThrow().face_num)
        // picture(2) draws white only, so detection is expected to count zero faces and search to
        // fail with no_face.
        assertEquals(0, await { BaiduFaceApi.detectImage(picture(2).base64(), completed = it) }.getOrThrow().face_num)
        assertEquals(1, await { BaiduFaceApi.detect(server.getMember("20005")["face"].asString, it) }.getOrThrow().face_num)
    }

    @Test
    fun errorCodeBecomesItsMessage() {
        await { BaiduFaceApi.auth(it) }.getOrThrow()
        assertEquals(app.getString(R.string.no_face), await { BaiduFaceApi.search(picture(2).base64(), "f.jpg", completed = it) }.exceptionOrNull()!!.message)
    }
}
