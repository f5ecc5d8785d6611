/*
 * Runs IRobotApi through a real OkHttp client whose last interceptor records each request and
 * answers with the JSON held in answer, so nothing leaves the machine. The tests read the form
 * body produced by RequestInterceptor to check the common fields and the sign.
 * ResponseConvertFactory turns flag false into an ApiException carrying msg, and
 * ResponseConvertFactory2 succeeds only when code is 1.
 */
package com.pelvono.serverapi

import org.robolectric.RuntimeEnvironment
import com.pelvono.serverapi.convert.ApiException
import com.pelvono.serverapi.convert.RequestInterceptor
import com.pelvono.serverapi.convert.ResponseConvertFactory
import com.pelvono.serverapi.convert.ResponseConvertFactory2
import com.pelvono.serverapi.data.ApiConfig
import com.pelvono.serverapi.network.IRobotApi
import com.pelvono.serverapi.utils.DigestUtils
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class RequestPipelineTest {
    /**
     * Requests that reached the answering interceptor, in order; JUnit makes a new instance per
     * test, so the list starts empty each time.
     */
    private val sent = mutableListOf<Request>()
    /**
     * Body of the next reply; each test sets it before the call it answers.
     */
    private var answer = ""

    @Before
    fun setUp() {
        // Runs before any call; the assertions below compare form fields with ApiConfig.macAddr
        // and ApiConfig.version.
        ApiConfig.init(RuntimeEnvironment.getApplication())
    }

    private fun api(converter: Converter.Factory): IRobotApi {
        val server = Interceptor { chain ->
            sent += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(answer.toResponseBody("application/json".toMediaType())).build()
        }
        // Interceptors run in the order added, so RequestInterceptor has rewritten the request
        // before server records it, and sent holds the request as the app would send it.
        val client = OkHttpClient.Builder().addInterceptor(RequestInterceptor()).addInterceptor(server).build()
        return Retrofit.Builder().baseUrl("https://demo.api.example/").client(client)
            .addConverterFactory(converter).addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build().create(IRobotApi::class.java)
    }

    /**
     * Parses a url-encoded form body into a map; limit 2 keeps any '=' inside a value and each
     * value is decoded, so "a=1&b=x%3Dy" gives a→1 and b→x=y.
     */
    private fun form(request: Request): Map<String, String> {
        val buffer = Buffer().also { request.body!!.writeTo(it) }
        return buffer.readUtf8().split("&").associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
    }

    @Test
    fun postCarriesCommonParametersAndSign() {
        answer = """{"flag":true,"msg":"","data":[{"card_name":"年卡","card_no":"A1","mobile":"13800000001","name":"张三","owner_type":1}]}"""
        val members = api(ResponseConvertFactory.create()).getMemberByMobile("13800000001").blockingFirst()
        assertEquals("A1", members.data!![0].card_no)
        val request = sent.single()
        assertEquals("x-www-form-urlencoded", request.body!!.contentType()!!.subtype)
        val fields = form(request)
        assertEquals("13800000001", fields["mobile"])
        assertEquals("ocm_robot", fields["key"])
        assertEquals("ocm_robot", fields["token"])
        assertEquals(ApiConfig.macAddr, fields["mac_addr"])
        assertEquals(ApiConfig.version, fields["v"])
        // time and t carry the same value, and the sign is the MD5 of "ocm_robot_" followed by
        // that time.
        assertEquals(fields["time"], fields["t"])
        assertEquals(DigestUtils.md5("ocm_robot_" + fields["time"]), fields["sign"])
        assertTrue(fields.containsKey("MODEL"))
    }

    @Test
    fun flagFalseBecomesTheServersMessage() {
        answer = """{"flag":false,"msg":"会员不存在","data":null}"""
        // materialize turns the error into a notification, so the test reads the exception instead
        // of blockingFirst throwing it.
        val error = api(ResponseConvertFactory.create()).getMemberByMobile("1").materialize().blockingFirst().error!!
        assertTrue(error is ApiException)
        assertEquals("会员不存在", error.message)
    }

    @Test
    fun customReplySucceedsOnlyOnCodeOne() {
        val api = api(ResponseConvertFactory2.create())
        answer = """{"code":1,"msg":"ok","log_id":"L7"}"""
        assertEquals("L7", api.borrowBracelet("https://demo.api.example/x/borrow_bracelet", "A1", "1", "p", "").blockingFirst().log_id)
        // The same api object answers both calls; only the body differs, code 1 succeeding with
        // log_id and code 0 failing with msg as the message.
        answer = """{"code":0,"msg":"无此会员","log_id":null}"""
        val error = api.borrowBracelet("https://demo.api.example/x/borrow_bracelet", "A2", "1", "p", "").materialize().blockingFirst().error!!
        assertEquals("无此会员", error.message)
    }
}
