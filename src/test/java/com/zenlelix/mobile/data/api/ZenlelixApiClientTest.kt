/*
 * Tests ZenlelixApiClient against a MockWebServer on loopback. Each test queues responses with
 * respond or enqueue, makes client calls, then reads back the recorded requests in order with
 * taken. The tests cover paths and encoding, JSON and multipart bodies, DTO decoding, error
 * mapping into ApiException, logout redirects and network failure. Responses and requests pair up
 * first in, first out, so one respond must come before each call.
 */
package com.zenlelix.mobile.data.api

import com.zenlelix.mobile.data.net.ApiClientFactory
import com.zenlelix.mobile.data.net.ApiException
import com.zenlelix.mobile.data.net.InMemoryCookieStore
import com.zenlelix.mobile.data.net.PersistentCookieJar
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ZenlelixApiClientTest {
    private val server = MockWebServer()
    private lateinit var api: ZenlelixApiClient
    /**
     * The default response body, for calls whose result is not checked.
     */
    private val job = """{"id":"j","operation":"separate","status":"queued"}"""

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which server.port then reports.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The base URL ends in /api/ so that endpoint paths resolve under it. Cookies are kept
        // only in memory.
        api = ZenlelixApiClient("http://127.0.0.1:${server.port}/api/", ApiClientFactory.create(PersistentCookieJar(InMemoryCookieStore())))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun respond(body: String = job, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Waits up to 5 seconds. If no request arrived, null makes !! fail the test.
     */
    private fun taken(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /**
     * Reduces a request to "METHOD path", where path includes the query.
     */
    private val RecordedRequest.line get() = "$method $path"

    /**
     * Returns the ApiException the block throws. A block that succeeds fails with AssertionError,
     * which the catch does not swallow. Other exception types pass through.
     */
    private suspend fun apiError(block: suspend () -> Unit): ApiException =
        try {
            block()
            throw AssertionError("ApiException expected")
        } catch (e: ApiException) {
            e
        }

    @Test
    fun getsSendEncodedPathsAndQueryAndDecodeDtos() = runTest {
        // The unknown key is tolerated, and snake_case keys map to properties: midi_target_stems
        // becomes midiTargetStems and size_bytes becomes sizeBytes.
        respond("""[{"id":"j1","operation":"separate","status":"queued","unknown":1,
            "request":{"profile_id":"multi_instrument","midi_target_stems":["bass"]},"artifacts":[{"filename":"a.wav","size_bytes":12}]}]""")
        val jobs = api.listJobs(limit = 3)
        assertEquals("GET /api/jobs?limit=3", taken().line)
        assertEquals(listOf("bass"), jobs.single().request.midiTargetStems)
        assertEquals(12L, jobs.single().artifacts.single().sizeBytes)

        respond()
        // An id of a/b?c is escaped into one segment, a%2Fb%3Fc, so it cannot add path segments or
        // a query.
        api.getJob("a/b?c")
        assertEquals("GET /api/jobs/a%2Fb%3Fc", taken().line)

        respond("""{"authenticated":false}""")
        // A body with only authenticated false decodes with identity "guest".
        assertEquals("guest", api.getAuthStatus().identity)
        assertEquals("GET /api/auth/status", taken().line)

        respond("""[{"preset_id":"p1","stems":["vocals","drums"]}]""")
        assertEquals(listOf("vocals", "drums"), api.getOperationPresets().single().stems)
        assertEquals("GET /api/operation-presets", taken().line)

        respond("""{"out_trade_no":"T1","status":"pending","quantity":2,"package_minutes":100,"total_minutes":200,
            "amount_cents":1980,"created_at":"c","expires_at":"e","app_payment_params":{"appid":"wx","partnerid":"p",
            "prepayid":"pp","package":"Sign=WXPay","noncestr":"n","timestamp":"1","sign":"s"}}""")
        // The JSON key "package" is read into packageValue.
        assertEquals("Sign=WXPay", api.getAppMinuteOrder("T1").appPaymentParams?.packageValue)
        assertEquals("GET /api/payments/app/orders/T1", taken().line)
    }

    @Test
    fun jsonPostsSendSnakeCaseBodiesWithDefaultsIncluded() = runTest {
        val order = """{"out_trade_no":"T","status":"pending","quantity":3,"package_minutes":100,
            "total_minutes":300,"amount_cents":2970,"created_at":"c","expires_at":"e"}"""
        // Each entry is the expected path, the expected body and the call. The order call returns
        // an order, so its lambda queues that response itself, and the loop skips the default job
        // response for paths ending in "orders". The bodies hold speaker_count 2 and harmony_mode
        // "split" although the calls do not pass them.
        listOf<Triple<String, String, suspend () -> Unit>>(
            Triple("/api/jobs/j1/midi", """{"artifact_name":"v.wav","stem":"bass"}""", { api.createMidiJob("j1", "v.wav", "bass") }),
            Triple("/api/jobs/j1/overlapping-voices", """{"artifact_name":"v.wav","speaker_count":2}""", { api.createOverlappingVoicesJob("j1", "v.wav") }),
            Triple("/api/jobs/j1/harmony", """{"artifact_name":"v.wav","harmony_mode":"split"}""", { api.createHarmonyJob("j1", "v.wav") }),
            Triple("/api/jobs/j1/chorus-gender", """{"artifact_name":"v.wav"}""", { api.createChorusGenderJob("j1", "v.wav") }),
            Triple("/api/payments/app/orders", """{"quantity":3,"client_order_id":"c1"}""", { respond(order); api.createAppMinuteOrder(3, "c1") }),
            Triple("/api/auth/wechat/mobile/login", """{"code":"x","state":"s","client_nonce":"n"}""", { api.loginWithWechatMobile("x", "s", "n") }),
        ).forEach { (path, body, call) ->
            if (!path.endsWith("orders")) respond()
            call()
            val request = taken()
            assertEquals("POST $path", request.line)
            assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
            // Compared as parsed JSON, so key order and spacing do not matter.
            assertEquals(Json.parseToJsonElement(body), Json.parseToJsonElement(request.body.readUtf8()).jsonObject)
        }
    }

    @Test
    fun cancelAndReprocessPostAnEmptyBody() = runTest {
        listOf<Pair<String, suspend () -> Unit>>("cancel" to { api.cancelJob("j1") }, "reprocess" to { api.reprocessJob("j1") })
            .forEach { (action, call) ->
                respond()
                call()
                val request = taken()
                assertEquals("POST /api/jobs/j1/$action", request.line)
                // The body is empty but present: Content-Length is "0" and zero bytes arrive.
                assertEquals("0" to 0L, request.getHeader("Content-Length") to request.bodySize)
                // An empty body is sent without a Content-Type.
                assertNull(request.getHeader("Content-Type"))
            }
    }

    private fun RecordedRequest.parts(): List<Pair<String, String>> {
        // The boundary comes from the request's multipart Content-Type header.
        val reader = MultipartReader(body, getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!)
        return generateSequence { reader.nextPart() }.map { part ->
            val names = Regex("""name="([^"]*)"""").findAll(part.headers["Content-Disposition"]!!).map { it.groupValues[1] }
            names.joinToString(":") to part.body.readUtf8()
        }.toList()
    }

    @Test
    fun separationUploadSendsFileThenFormFieldsInOrder() = runTest {
        respond()
        // Fields are given by position. The stem list is sent as a single JSON-string field,
        // midi_target_stems_json.
        val form = ZenlelixApiClient.SeparateJobForm("multi_instrument_6stem", "midi_pipeline", listOf("vocals", "bass"), 2, "extract", "原曲.mp3")
        api.submitSeparationJob("song.mp3", "AUDIO".toRequestBody("audio/mpeg".toMediaType()), form)
        val request = taken()
        assertEquals("POST /api/jobs/separate", request.line)
        // The file part comes first, then the fields in form order, each once.
        assertEquals(
            listOf(
                "file:song.mp3" to "AUDIO",
                "profile_id" to "multi_instrument_6stem",
                "purpose" to "midi_pipeline",
                "midi_target_stems_json" to """["vocals","bass"]""",
                "speaker_count" to "2",
                "harmony_mode" to "extract",
                "original_filename" to "原曲.mp3",
            ),
            request.parts(),
        )
    }

    @Test
    fun denoiseAndMidiUploadsSendOnlyTheirSetFields() = runTest {
        respond()
        api.submitDenoiseJob("a.wav", "A".toRequestBody())
        // Denoise sends only the file part, with no form fields.
        assertEquals(listOf("file:a.wav" to "A"), taken().also { assertEquals("POST /api/jobs/denoise", it.line) }.parts())

        respond()
        api.submitUploadedMidiJob("b.wav", "B".toRequestBody(), ZenlelixApiClient.UploadedMidiJobForm("piano", "b0.wav"))
        val midi = taken()
        assertEquals("POST /api/jobs/midi/upload", midi.line)
        // The MIDI upload adds just stem and original_filename after the file.
        assertEquals(listOf("file:b.wav" to "B", "stem" to "piano", "original_filename" to "b0.wav"), midi.parts())
    }

    @Test
    fun errorResponsesBecomeApiExceptionsThroughTheMapper() = runTest {
        // A detail object supplies both code and message, alongside the HTTP status.
        respond("""{"detail":{"code":"source_expired","message":"gone"}}""", code = 409)
        val conflict = apiError { api.reprocessJob("j1") }
        assertEquals(Triple(409, "source_expired", "gone"), Triple(conflict.status, conflict.code, conflict.message))

        respond("""{"detail":"invalid code"}""", code = 400)
        // A detail given as a plain string becomes the message.
        val login = apiError { api.loginWithWechatMobile("c", "s", "n") }
        assertEquals(400 to "invalid code", login.status to login.message)

        // A 2xx whose body does not decode keeps its status and gets the generic message.
        respond("""{"unexpected":true}""")
        val undecodable = apiError { api.getJob("j1") }
        assertEquals(200 to "服务返回了无法识别的响应，请刷新页面后重试。", undecodable.status to undecodable.message)
    }

    @Test
    fun logoutCountsARedirectAsSuccessWithoutFollowingIt() = runTest {
        // The 302 is taken as success, and a request count of 1 shows its Location was not
        // followed.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/login"))
        api.logout()
        assertEquals("POST /api/auth/logout", taken().line)
        assertEquals(1, server.requestCount)

        // A 4xx from logout is still raised, with its status.
        respond("""{"detail":"nope"}""", code = 401)
        assertEquals(401, apiError { api.logout() }.status)
    }

    @Test
    fun networkFailureIsStatusZero() = runTest {
        // With the server shut down, connecting fails. Both calls report status 0 and the
        // network-failure message instead of a server error.
        server.shutdown()
        listOf<suspend () -> Unit>({ api.getAuthStatus() }, { api.logout() }).forEach { call ->
            val error = apiError(call)
            assertEquals(0 to "网络连接失败，请稍后重试。", error.status to error.message)
        }
    }
}
