// Stand-in for the app's backend server (NOT the real service), used for local runs and tests.
// This file: the in-memory state — sessions, users, jobs and orders — and their JSON shapes.
package com.zenlelix.stubs.backend

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** An error answered as {"detail": "text"} or {"detail": {"code": ..., "message": ...}}. */
internal class HttpError(val status: Int, val detail: JsonElement) : Exception(detail.toString())

internal fun fail(status: Int, message: String, code: String? = null): Nothing =
    throw HttpError(status, if (code == null) JsonPrimitive(message) else buildJsonObject { put("code", code); put("message", message) })

/** What the processing "model" outputs for a profile: stem names, vocals first. */
internal class Profile(val id: String, val operation: String, val label: String, val stems: List<String>)

internal val PROFILES = listOf(
    Profile("vocal_background", "separate", "人声分离", listOf("vocals", "instrumental")),
    Profile("multi_instrument", "separate", "4轨分离", listOf("vocals", "drums", "bass", "other")),
    Profile("multi_instrument_6stem", "separate", "6轨分离", listOf("vocals", "drums", "bass", "piano", "guitar", "other")),
    Profile("crosstalk_suppression", "separate", "漏音串音消除", listOf("result_1", "result_2")),
    Profile("wind_separation", "separate", "管乐分离", listOf("woodwinds", "no_woodwinds")),
    Profile("saxophone_separation", "separate", "萨克斯分离", listOf("saxophone", "backing")),
    Profile("backing_vocal_separation", "separate", "和声分离", listOf("lead_vocals", "backing_vocals")),
    Profile("harmony_extraction", "separate", "和声提取", listOf("backing_vocals")),
    Profile("chorus_gender_separation", "separate", "合唱男女声分离", listOf("male", "female")),
    Profile("denoise", "denoise", "音频降噪", listOf("denoised")),
    Profile("denoise_split", "denoise", "深度分离", listOf("vocals", "instrumental")),
)

private val STEM_LABELS = mapOf(
    "vocals" to "人声音轨", "instrumental" to "伴奏音轨", "drums" to "鼓音轨", "bass" to "贝斯音轨",
    "piano" to "钢琴音轨", "guitar" to "吉他音轨", "other" to "其他音轨", "denoised" to "降噪后音频",
    "result_1" to "结果1", "result_2" to "结果2", "woodwinds" to "管乐音轨", "no_woodwinds" to "其他音轨",
    "saxophone" to "萨克斯音轨", "backing" to "其他音轨", "lead_vocals" to "主唱", "backing_vocals" to "和声",
    "male" to "男声", "female" to "女声",
)

internal val MIDI_STEMS = linkedMapOf("vocals" to "人声", "bass" to "贝斯", "drums" to "鼓", "piano" to "钢琴", "guitar" to "吉他")
internal val PIPELINE_PURPOSES = setOf("midi_pipeline", "overlapping_voices_pipeline", "harmony_separation_pipeline", "chorus_gender_pipeline")

internal fun stemLabel(stem: String): String = when {
    stem.startsWith("speaker_") -> "人声 " + stem.removePrefix("speaker_")
    else -> STEM_LABELS[stem] ?: stem
}

internal data class Meta(
    val profileId: String? = null,
    val stem: String? = null,
    val purpose: String? = null,
    val pipelineStage: String? = null,
    val midiTargetStems: List<String>? = null,
    val speakerCount: Int? = null,
    val harmonyMode: String? = null,
    val sourceJobId: String? = null,
)

internal class Session(val guestId: String, val userId: String?) {
    val ownerId: String get() = userId ?: guestId
}

internal class User(val id: String, val displayId: String)

internal class Job(
    val id: String,
    val ownerId: String,
    val operation: String,
    val createdAt: Instant,
    val dir: File,
    val input: File,
    val inputFilename: String,
    val inputSize: Long,
    val inputDuration: Double?,
    val meta: Meta,
    /** Output stem names; MIDI jobs write "<stem>.mid", others copy the input under "<stem><ext>". */
    val outputs: List<String>,
) {
    var status = "queued"
    /** GET /jobs/{id} answers so far; the first one always finds the job as it was created. */
    var polls = 0
    var startedAt: Instant? = null
    var finishedAt: Instant? = null
    var error: String? = null
    val artifacts = mutableListOf<File>()
}

internal class Order(
    val outTradeNo: String,
    val ownerId: String,
    val clientOrderId: String?,
    val quantity: Int,
    val createdAt: Instant,
)

internal class StubState(private val config: ZenlelixBackendStub, private val storage: File) {
    private val sessions = HashMap<String, Session>()
    private val users = HashMap<String, User>()
    private val jobs = LinkedHashMap<String, Job>()
    private val orders = LinkedHashMap<String, Order>()
    private var lastInstant = Instant.EPOCH
    private var orderSeq = 0

    /** Strictly increasing "now", so created_at strings never tie. */
    private fun now(): Instant {
        val t = Instant.now().truncatedTo(ChronoUnit.MICROS)
        lastInstant = if (t.isAfter(lastInstant)) t else lastInstant.plus(1, ChronoUnit.MICROS)
        return lastInstant
    }

    private fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(16)

    // ---- identity ----

    /** The session for [token]; a missing or unknown token gets a new guest session (and a new token). */
    @Synchronized
    fun session(token: String?): Pair<String, Session> =
        sessions[token]?.let { token!! to it } ?: newSession(Session(newId("guest_"), null))

    @Synchronized
    fun replaceSession(oldToken: String, session: Session): Pair<String, Session> {
        sessions.remove(oldToken)
        return newSession(session)
    }

    private fun newSession(session: Session): Pair<String, Session> {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = session
        return token to session
    }

    /** The user a sign-in code names: the same code is always the same user. */
    @Synchronized
    fun userForCode(code: String): User {
        val hash = sha256Hex("user:$code")
        val id = "user_" + hash.take(12)
        return users.getOrPut(id) { User(id, "QP" + (hash.take(8).toLong(16) % 1_000_000).toString().padStart(6, '0')) }
    }

    @Synchronized
    fun authStatus(session: Session): JsonObject {
        val user = session.userId?.let { users[it] }
        val (usedJobs, usedSeconds) = usageToday(session.ownerId)
        return buildJsonObject {
            put("authenticated", user != null)
            put("identity", if (user != null) "user" else "guest")
            put("username", user?.let { "微信用户" + it.displayId.takeLast(4) })
            put("display_user_id", user?.displayId)
            put("role", if (user != null) "user" else "guest")
            put("auth_enabled", config.wechatMobileLoginEnabled)
            put("anonymous_access_enabled", true)
            put("wechat_login_enabled", config.wechatMobileLoginEnabled)
            put("wechat_miniprogram_login_enabled", false)
            put("wechat_mobile_login_enabled", config.wechatMobileLoginEnabled)
            put("wechat_miniprogram_app_launch_enabled", config.miniProgramAppLaunchEnabled)
            put("payment_enabled", config.paymentEnabled)
            put("web_payment_enabled", false)
            put("payment_package_minutes", config.paymentPackageMinutes)
            put("payment_package_amount_cents", config.paymentPackageAmountCents)
            put("payment_max_quantity", config.paymentMaxQuantity)
            put("quota", buildJsonObject {
                val guest = user == null
                val freeRemaining = if (guest) 0.0 else (config.freeDailySeconds - usedSeconds).coerceAtLeast(0.0)
                put("guest_daily_limit", if (guest) config.guestDailyJobLimit else 0)
                put("guest_used_jobs", if (guest) usedJobs else 0)
                put("guest_remaining_jobs", if (guest) (config.guestDailyJobLimit - usedJobs).coerceAtLeast(0) else 0)
                put("free_daily_seconds", if (guest) 0.0 else config.freeDailySeconds)
                put("used_seconds", if (guest) 0.0 else usedSeconds)
                put("free_remaining_seconds", freeRemaining)
                put("paid_balance_seconds", 0.0)
                put("paid_used_seconds", 0.0)
                put("remaining_seconds", freeRemaining)
                put("total_remaining_seconds", freeRemaining)
                put("timezone", config.timezone.id)
            })
        }
    }

    /** Today's chargeable jobs (those not made from another job, not failed or canceled) and their input seconds. */
    private fun usageToday(ownerId: String): Pair<Int, Double> {
        val today = LocalDate.now(config.timezone)
        val counted = jobs.values.filter {
            it.ownerId == ownerId && it.meta.sourceJobId == null && it.status !in setOf("failed", "canceled") &&
                it.createdAt.atZone(config.timezone).toLocalDate() == today
        }
        return counted.size to counted.sumOf { it.inputDuration ?: 0.0 }
    }

    private fun checkQuota(session: Session, duration: Double?) {
        val (usedJobs, usedSeconds) = usageToday(session.ownerId)
        if (session.userId == null && usedJobs >= config.guestDailyJobLimit) {
            fail(429, "今日游客免费次数已用完，请登录后继续使用。", "guest_quota_exceeded")
        }
        if (session.userId != null && (usedSeconds >= config.freeDailySeconds || usedSeconds + (duration ?: 0.0) > config.freeDailySeconds)) {
            fail(402, "剩余分钟不足，请购买分钟包后再试。", "quota_exceeded")
        }
    }

    // ---- jobs ----

    /** Creates a job whose input is [source] (copied); children (meta.sourceJobId set) are not charged. */
    @Synchronized
    fun createJob(session: Session, operation: String, meta: Meta, outputs: List<String>, source: ByteArray?, sourceFile: File?, inputFilename: String, ext: String): Job {
        val id = newId("job_")
        val dir = File(storage, id).apply { mkdirs() }
        val input = File(dir, "input$ext")
        if (source != null) input.writeBytes(source) else sourceFile!!.copyTo(input)
        val duration = wavDurationSeconds(input)
        if (meta.sourceJobId == null) {
            runCatching { checkQuota(session, duration) }.onFailure { dir.deleteRecursively(); throw it }
        }
        val job = Job(id, session.ownerId, operation, now(), dir, input, inputFilename, input.length(), duration, meta, outputs)
        jobs[id] = job
        return job
    }

    @Synchronized
    fun job(session: Session, id: String): Job =
        jobs[id]?.takeIf { it.ownerId == session.ownerId } ?: fail(404, "Job not found")

    @Synchronized
    fun listJobs(session: Session, limit: Int): List<Job> =
        jobs.values.filter { it.ownerId == session.ownerId }.sortedByDescending { it.createdAt }.take(limit)

    /**
     * One step per poll after the first: queued -> running -> succeeded (the artifacts are made on
     * success). A client that fetches a new job at once still finds it queued and can cancel it.
     */
    @Synchronized
    fun advance(job: Job) {
        if (job.polls++ == 0) return
        when (job.status) {
            "queued" -> { job.status = "running"; job.startedAt = now() }
            "running" -> {
                job.finishedAt = now()
                if (!job.input.exists()) {
                    job.status = "failed"
                    job.error = "原始文件不可用，无法完成处理。"
                    return
                }
                val outDir = File(job.dir, "out").apply { mkdirs() }
                val ext = extensionOf(job.input.name)
                job.outputs.forEach { stem ->
                    job.artifacts += if (job.operation == "transcribe_midi") {
                        File(outDir, "$stem.mid").apply { writeBytes(midiFileBytes(sha256(job.input.readBytes()))) }
                    } else {
                        job.input.copyTo(File(outDir, stem + ext), overwrite = true)
                    }
                }
                job.status = "succeeded"
            }
        }
    }

    @Synchronized
    fun cancel(job: Job) {
        if (job.status != "queued") fail(409, "只有排队中的任务可以取消。", "job_not_cancelable")
        job.status = "canceled"
        job.finishedAt = now()
    }

    @Synchronized
    fun reprocess(session: Session, job: Job): Job {
        if (!job.input.exists()) fail(409, "原始文件已不可用，无法重新处理。", "source_unavailable")
        return createJob(session, job.operation, job.meta, job.outputs, null, job.input, job.inputFilename, extensionOf(job.input.name))
    }

    @Synchronized
    fun discardInput(jobId: String): Boolean = jobs[jobId]?.input?.delete() ?: false

    @Synchronized
    fun artifact(session: Session, jobId: String, filename: String): File? =
        jobs[jobId]?.takeIf { it.ownerId == session.ownerId && it.status == "succeeded" }
            ?.artifacts?.firstOrNull { it.name == filename && it.exists() }

    fun jobJson(job: Job): JsonObject = synchronized(this) {
        buildJsonObject {
            put("id", job.id)
            put("operation", job.operation)
            put("status", job.status)
            put("created_at", isoTime(job.createdAt))
            put("started_at", job.startedAt?.let(::isoTime))
            put("finished_at", job.finishedAt?.let(::isoTime))
            put("owner_id", job.ownerId)
            put("input_filename", job.inputFilename)
            put("input_size_bytes", job.inputSize)
            put("input_duration_seconds", job.inputDuration)
            put("input_media_kind", mediaKindFor(job.inputFilename.ifBlank { job.input.name }))
            put("input_file_type", extensionOf(job.input.name).removePrefix(".").ifBlank { null })
            put("request", buildJsonObject {
                val m = job.meta
                put("profile_id", m.profileId)
                put("stem", m.stem)
                put("purpose", m.purpose)
                put("pipeline_stage", m.pipelineStage)
                put("midi_target_stems", m.midiTargetStems?.let { stems -> JsonArray(stems.map(::JsonPrimitive)) } ?: JsonNull)
                put("speaker_count", m.speakerCount)
                put("harmony_mode", m.harmonyMode)
                put("source_job_id", m.sourceJobId)
            })
            putJsonArray("artifacts") {
                if (job.status == "succeeded") job.artifacts.forEachIndexed { i, file ->
                    add(buildJsonObject {
                        put("filename", file.name)
                        put("display_label", if (job.operation == "transcribe_midi") "${MIDI_STEMS[job.outputs[i]] ?: job.outputs[i]} MIDI" else stemLabel(job.outputs[i]))
                        put("size_bytes", file.length())
                        put("download_url", "/jobs/${urlSegment(job.id)}/artifacts/${urlSegment(file.name)}")
                    })
                }
            }
            put("error", job.error?.let { buildJsonObject { put("message", it) } } ?: JsonNull)
        }
    }

    // ---- payments ----

    @Synchronized
    fun createOrder(session: Session, quantity: Int, clientOrderId: String?): Order {
        val userId = session.userId ?: fail(401, "请先登录后再购买分钟包。", "login_required")
        clientOrderId?.let { id -> orders.values.firstOrNull { it.ownerId == userId && it.clientOrderId == id } }?.let { return it }
        val createdAt = now()
        val outTradeNo = "APP" + isoTime(createdAt).filter(Char::isDigit).take(14) +
            sha256Hex("$userId:${clientOrderId ?: ""}:${++orderSeq}").take(8).uppercase()
        return Order(outTradeNo, userId, clientOrderId, quantity, createdAt).also { orders[outTradeNo] = it }
    }

    @Synchronized
    fun order(session: Session, outTradeNo: String): Order {
        val userId = session.userId ?: fail(401, "请先登录后再查看订单。", "login_required")
        return orders[outTradeNo]?.takeIf { it.ownerId == userId } ?: fail(404, "Order not found")
    }

    fun orderJson(order: Order): JsonObject {
        val prepayId = "wx" + sha256Hex("prepay:${order.outTradeNo}").take(28)
        val nonce = sha256Hex("nonce:${order.outTradeNo}").take(32)
        val timestamp = order.createdAt.epochSecond.toString()
        // The sign is an uppercase keyless SHA-256 of the sorted parameter string, and prepayid is
        // derived locally from the trade number. WeChat Pay's APP payment instead signs these
        // parameters with the merchant's key and issues prepayid from its own order API.
        val signed = "appid=${config.payAppId}&noncestr=$nonce&package=Sign=WXPay&partnerid=${config.payPartnerId}&prepayid=$prepayId&timestamp=$timestamp"
        return buildJsonObject {
            put("out_trade_no", order.outTradeNo)
            put("status", "pending")
            put("quantity", order.quantity)
            put("package_minutes", config.paymentPackageMinutes)
            put("total_minutes", config.paymentPackageMinutes * order.quantity)
            put("amount_cents", config.paymentPackageAmountCents * order.quantity)
            put("currency", "CNY")
            put("created_at", isoTime(order.createdAt))
            put("expires_at", isoTime(order.createdAt.plus(30, ChronoUnit.MINUTES)))
            put("paid_at", null as String?)
            put("credited", false)
            put("payment_method", "app")
            put("app_payment_params", buildJsonObject {
                put("appid", config.payAppId)
                put("partnerid", config.payPartnerId)
                put("prepayid", prepayId)
                put("package", "Sign=WXPay")
                put("noncestr", nonce)
                put("timestamp", timestamp)
                put("sign", sha256Hex(signed).uppercase())
            })
        }
    }

    fun operationPresets(): JsonArray = buildJsonArray {
        PROFILES.forEach { p ->
            add(buildJsonObject {
                put("preset_id", p.id)
                put("label", p.label)
                put("operation", p.operation)
                put("description", "输出：" + p.stems.joinToString("、") { stemLabel(it) })
                put("default_single_stem", null as String?)
                put("stems", JsonArray(p.stems.map(::JsonPrimitive)))
            })
        }
        add(buildJsonObject {
            put("preset_id", "transcribe_midi")
            put("label", "音频转 MIDI")
            put("operation", "transcribe_midi")
            put("description", "把单条音轨转写为 MIDI 文件。")
            put("default_single_stem", "vocals")
            put("stems", JsonArray(MIDI_STEMS.keys.map(::JsonPrimitive)))
        })
    }
}

/** Percent-encodes one path segment the way the app builds artifact URLs (spaces as %20). */
internal fun urlSegment(value: String): String =
    java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
