// Stand-in for the app's backend server (NOT the real service), used for local runs and tests.
// A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that honours the contract the
// app's ZenlelixApiClient expects: cookie identity, /auth, /jobs, artifacts (with byte ranges) and
// /payments. No real audio processing happens: artifacts are copies of the upload (or a tiny MIDI).
package com.zenlelix.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The server's configuration is its constructor: quota sizes, feature flags shown by /auth/status,
 * the minute-package price, and the values put into app-payment parameters (not real credentials).
 */
class ZenlelixBackendStub(
    val guestDailyJobLimit: Int = 5,
    val freeDailySeconds: Double = 1800.0,
    val wechatMobileLoginEnabled: Boolean = true,
    val paymentEnabled: Boolean = true,
    val miniProgramAppLaunchEnabled: Boolean = true,
    val paymentPackageMinutes: Int = 100,
    val paymentPackageAmountCents: Int = 990,
    val paymentMaxQuantity: Int = 20,
    val timezone: ZoneId = ZoneId.of("Asia/Shanghai"),
    val payAppId: String = "wx0000000000000000",
    val payPartnerId: String = "0000000000",
    /** Where uploads and artifacts are kept; null = a temporary folder deleted by [close]. */
    storageDir: File? = null,
) {
    private val ownsStorage = storageDir == null
    private val storage: File = storageDir ?: Files.createTempDirectory("backend-stub").toFile()
    private val state = StubState(this, storage)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** http://127.0.0.1:<port>, once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** Binds 127.0.0.1 at [port] (0 = any free port) and starts serving. */
    fun start(port: Int = 0): ZenlelixBackendStub {
        check(server == null) { "already started" }
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(executor)
            start()
        }
        pool = executor
        return this
    }

    fun close() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        if (ownsStorage) storage.deleteRecursively()
    }

    /** While set, job listings (or job status reads) wait until it opens, as on a slow network. */
    @Volatile var listGate: CountDownLatch? = null
    @Volatile var statusGate: CountDownLatch? = null

    /** Deletes a job's stored input, so that reprocessing it answers 409 source_unavailable. */
    fun discardInput(jobId: String): Boolean = state.discardInput(jobId)

    private fun handle(ex: HttpExchange) {
        try {
            val cookieToken = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
            val (token, session) = state.session(cookieToken)
            if (token != cookieToken) setCookie(ex, token)
            route(ex, token, session)
        } catch (e: HttpError) {
            runCatching { sendJson(ex, e.status, buildJsonObject { put("detail", e.detail) }) }
        } catch (e: Exception) {
            runCatching { sendJson(ex, 500, buildJsonObject { put("detail", JsonPrimitive(e.toString())) }) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, token: String, session: Session) {
        val method = ex.requestMethod.uppercase()
        val seg = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        fun on(expected: String, action: () -> Unit) = if (method == expected) action() else fail(405, "Method Not Allowed")
        when {
            seg == listOf("operation-presets") -> on("GET") { sendJson(ex, 200, state.operationPresets()) }
            seg == listOf("auth", "status") -> on("GET") { sendJson(ex, 200, state.authStatus(session)) }
            seg == listOf("auth", "logout") -> on("POST") {
                val (newToken, guest) = state.replaceSession(token, Session(session.guestId, null))
                setCookie(ex, newToken)
                sendJson(ex, 200, state.authStatus(guest))
            }
            seg == listOf("auth", "wechat", "mobile", "login") -> on("POST") { login(ex, token, session) }
            seg == listOf("payments", "app", "orders") -> on("POST") { createOrder(ex, session) }
            seg.size == 4 && seg.take(3) == listOf("payments", "app", "orders") ->
                on("GET") { sendJson(ex, 200, state.orderJson(state.order(session, seg[3]))) }
            seg == listOf("jobs") -> on("GET") {
                listGate?.await()
                val limit = query(ex)["limit"]?.let { it.toIntOrNull()?.takeIf { n -> n > 0 } ?: fail(422, "limit must be a positive integer") } ?: 20
                sendJson(ex, 200, JsonArray(state.listJobs(session, limit.coerceAtMost(200)).map(state::jobJson)))
            }
            seg == listOf("jobs", "separate") || seg == listOf("jobs", "denoise") || seg == listOf("jobs", "midi", "upload") ->
                on("POST") { sendJson(ex, 201, state.jobJson(upload(ex, session, seg[1]))) }
            seg.size == 2 && seg[0] == "jobs" -> on("GET") {
                statusGate?.await()
                val job = state.job(session, seg[1])
                state.advance(job)
                sendJson(ex, 200, state.jobJson(job))
            }
            seg.size == 3 && seg[0] == "jobs" -> on("POST") { jobAction(ex, session, seg[1], seg[2]) }
            seg.size == 4 && seg[0] == "jobs" && seg[2] == "artifacts" -> on("GET") { sendArtifact(ex, session, seg[1], seg[3]) }
            else -> fail(404, "Not Found")
        }
    }

    private fun login(ex: HttpExchange, token: String, session: Session) {
        if (!wechatMobileLoginEnabled) fail(403, "微信登录暂未开放。", "wechat_login_unavailable")
        val body = jsonBody(ex)
        val code = body.string("code")
        if (code.isNullOrBlank()) fail(400, "微信授权码无效。", "invalid_wechat_code")
        if (body.string("state").isNullOrBlank() || body.string("client_nonce").isNullOrBlank()) {
            fail(400, "微信登录状态无效。", "invalid_oauth_state")
        }
        val user = state.userForCode(code)
        val (newToken, signedIn) = state.replaceSession(token, Session(session.guestId, user.id))
        setCookie(ex, newToken)
        sendJson(ex, 200, state.authStatus(signedIn))
    }

    private fun createOrder(ex: HttpExchange, session: Session) {
        if (!paymentEnabled) fail(403, "分钟包购买暂未开放。", "payment_unavailable")
        if (session.userId == null) fail(401, "请先登录后再购买分钟包。", "login_required")
        val body = jsonBody(ex)
        val quantity = if (body.containsKey("quantity")) body.int("quantity") ?: fail(422, "quantity must be an integer") else 1
        if (quantity !in 1..paymentMaxQuantity) fail(422, "购买数量需在 1 到 $paymentMaxQuantity 之间。", "invalid_quantity")
        sendJson(ex, 200, state.orderJson(state.createOrder(session, quantity, body.string("client_order_id")?.takeIf { it.isNotBlank() })))
    }

    /** POST /jobs/separate, /jobs/denoise and /jobs/midi/upload. */
    private fun upload(ex: HttpExchange, session: Session, route: String): Job {
        val parts = try {
            parseMultipart(ex.requestHeaders.getFirst("Content-Type"), ex.requestBody.readBytes())
        } catch (e: IllegalArgumentException) {
            fail(400, "Expected a multipart/form-data body")
        }
        val file = parts.firstOrNull { it.name == "file" } ?: fail(422, "file is required")
        if (file.data.isEmpty()) fail(400, "上传的文件为空。")
        val fields = parts.filter { it !== file }.associate { it.name to it.text.trim() }
        val inputName = fields["original_filename"]?.takeIf { it.isNotBlank() } ?: file.filename ?: "upload"
        val ext = extensionOf(file.filename).ifEmpty { extensionOf(inputName) }
        fun create(operation: String, meta: Meta, outputs: List<String>) =
            state.createJob(session, operation, meta, outputs, file.data, null, inputName, ext)
        if (route == "midi") {
            val stem = fields["stem"]?.takeIf { it in MIDI_STEMS } ?: fail(422, "stem must be one of ${MIDI_STEMS.keys}")
            return create("transcribe_midi", Meta(stem = stem), listOf(stem))
        }
        val operation = route // "separate" or "denoise"
        val profileId = fields["profile_id"]?.takeIf { it.isNotBlank() } ?: if (operation == "denoise") "denoise" else "vocal_background"
        val profile = PROFILES.firstOrNull { it.id == profileId && it.operation == operation }
            ?: fail(422, "Unknown profile_id for $operation: $profileId")
        val purpose = fields["purpose"]?.takeIf { it.isNotBlank() }
        if (purpose != null && (operation != "separate" || purpose !in PIPELINE_PURPOSES)) fail(422, "Unknown purpose: $purpose")
        val midiStems = fields["midi_target_stems_json"]?.let { text ->
            runCatching { Json.parseToJsonElement(text).jsonArray.map { it.jsonPrimitive.content } }.getOrNull()
                ?.takeIf { stems -> stems.all { it in MIDI_STEMS } } ?: fail(422, "midi_target_stems_json must be a JSON array of ${MIDI_STEMS.keys}")
        }
        val speakerCount = fields["speaker_count"]?.let { it.toIntOrNull() ?: fail(422, "speaker_count must be an integer") }
        val harmonyMode = fields["harmony_mode"]?.takeIf { it.isNotBlank() }
        if (harmonyMode != null && harmonyMode !in setOf("split", "extract")) fail(422, "harmony_mode must be split or extract")
        if (purpose == "harmony_separation_pipeline" && harmonyMode == null) fail(422, "harmony_mode is required for harmony_separation_pipeline")
        val meta = Meta(
            profileId = profile.id, purpose = purpose, pipelineStage = if (purpose != null) "parent" else null,
            midiTargetStems = midiStems, speakerCount = speakerCount, harmonyMode = harmonyMode,
        )
        return create(operation, meta, profile.stems)
    }

    /** POST /jobs/{id}/cancel | reprocess | midi | overlapping-voices | harmony | chorus-gender. */
    private fun jobAction(ex: HttpExchange, session: Session, jobId: String, action: String) {
        if (action !in setOf("cancel", "reprocess", "midi", "overlapping-voices", "harmony", "chorus-gender")) fail(404, "Not Found")
        val job = state.job(session, jobId)
        when (action) {
            "cancel" -> { state.cancel(job); sendJson(ex, 200, state.jobJson(job)) }
            "reprocess" -> sendJson(ex, 201, state.jobJson(state.reprocess(session, job)))
            else -> sendJson(ex, 201, state.jobJson(followUp(session, job, action, jsonBody(ex))))
        }
    }

    /** A child job made from a named artifact of a succeeded parent. */
    private fun followUp(session: Session, parent: Job, kind: String, body: JsonObject): Job {
        val artifactName = body.string("artifact_name")?.takeIf { it.isNotBlank() } ?: fail(422, "artifact_name is required")
        if (parent.status != "succeeded") fail(409, "源任务尚未完成，请稍后再试。", "source_not_ready")
        val source = state.artifact(session, parent.id, artifactName) ?: fail(404, "Artifact not found: $artifactName", "artifact_not_found")
        if (extensionOf(source.name) in setOf(".mid", ".midi")) fail(422, "A MIDI artifact cannot be processed again")
        fun create(operation: String, meta: Meta, outputs: List<String>) =
            state.createJob(session, operation, meta.copy(sourceJobId = parent.id), outputs, null, source, artifactName, extensionOf(source.name))
        return when (kind) {
            "midi" -> {
                val stem = body.string("stem")?.takeIf { it in MIDI_STEMS } ?: fail(422, "stem must be one of ${MIDI_STEMS.keys}")
                val pipeline = parent.meta.purpose == "midi_pipeline"
                create("transcribe_midi", Meta(stem = stem, purpose = if (pipeline) "midi_pipeline" else null, pipelineStage = if (pipeline) "child" else null), listOf(stem))
            }
            "overlapping-voices" -> {
                val speakers = if (body.containsKey("speaker_count")) body.int("speaker_count") ?: 0 else 2
                if (speakers !in 2..4) fail(422, "speaker_count must be between 2 and 4")
                create(
                    "separate_overlapping_voices",
                    Meta(purpose = "overlapping_voices_pipeline", pipelineStage = "child", speakerCount = speakers),
                    (1..speakers).map { "speaker_$it" },
                )
            }
            "harmony" -> {
                val mode = body.string("harmony_mode") ?: "split"
                if (mode !in setOf("split", "extract")) fail(422, "harmony_mode must be split or extract")
                val profile = PROFILES.first { it.id == if (mode == "split") "backing_vocal_separation" else "harmony_extraction" }
                create("separate", Meta(profileId = profile.id, purpose = "harmony_separation_pipeline", pipelineStage = "child", harmonyMode = mode), profile.stems)
            }
            else -> create( // chorus-gender
                "separate",
                Meta(profileId = "chorus_gender_separation", purpose = "chorus_gender_pipeline", pipelineStage = "child"),
                PROFILES.first { it.id == "chorus_gender_separation" }.stems,
            )
        }
    }

    /** GET /jobs/{id}/artifacts/{filename}: the bytes, whole or one byte range. */
    private fun sendArtifact(ex: HttpExchange, session: Session, jobId: String, filename: String) {
        val file = state.artifact(session, jobId, filename) ?: fail(404, "Artifact not found")
        val size = file.length()
        val range = try {
            parseRange(ex.requestHeaders.getFirst("Range"), size)
        } catch (e: RangeNotSatisfiable) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            fail(416, "Range Not Satisfiable")
        }
        ex.responseHeaders.set("Content-Type", contentTypeFor(file.name))
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val start = range?.first ?: 0L
        val length = range?.let { it.last - it.first + 1 } ?: size
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes ${range.first}-${range.last}/$size")
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (length == 0L) -1 else length)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
    }

    private fun setCookie(ex: HttpExchange, token: String) =
        ex.responseHeaders.set("Set-Cookie", "$COOKIE=$token; Path=/; Max-Age=31536000; HttpOnly; SameSite=Lax")

    private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun jsonBody(ex: HttpExchange): JsonObject {
        val text = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: fail(400, "Invalid JSON body")
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    private companion object {
        const val COOKIE = "stub_session"
    }
}

/** Starts the stand-in on 127.0.0.1 at args[0] (default 8787), prints its base URL and blocks. */
fun main(args: Array<String>) {
    val stub = ZenlelixBackendStub().start(args.getOrNull(0)?.toIntOrNull() ?: 8787)
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    println(stub.baseUrl)
    Thread.currentThread().join()
}
