/*
 * Wraps a REST backend in suspend functions that run blocking OkHttp calls on Dispatchers.IO. Each
 * public call builds an HttpUrl from the base URL and path segments, then sends a JSON, empty or
 * multipart body. The response goes either to executeJson, which decodes it with the shared Json
 * instance, or to executeEmpty, which only checks the status. Error statuses become ApiException
 * through ApiErrorMapper, I/O failures become ApiException with status 0, and undecodable bodies
 * keep their HTTP status. The nested form classes turn optional job options into multipart text
 * fields.
 */
package com.zenlelix.mobile.data.api

import com.zenlelix.mobile.data.api.dto.AppMinuteOrderCreateRequestDto
import com.zenlelix.mobile.data.api.dto.AppMinuteOrderDto
import com.zenlelix.mobile.data.api.dto.AuthStatusDto
import com.zenlelix.mobile.data.api.dto.ChorusGenderCreateRequestDto
import com.zenlelix.mobile.data.api.dto.HarmonyCreateRequestDto
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.api.dto.MidiCreateRequestDto
import com.zenlelix.mobile.data.api.dto.OperationPresetDto
import com.zenlelix.mobile.data.api.dto.OverlappingVoicesCreateRequestDto
import com.zenlelix.mobile.data.api.dto.WechatMobileLoginRequestDto
import com.zenlelix.mobile.data.net.ApiErrorMapper
import com.zenlelix.mobile.data.net.ApiException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ZenlelixApiClient(
    baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json = Json {
        /**
         * Response fields that the DTOs lack are skipped instead of failing the decode, and
         * request properties left at their default values are still written into the JSON.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    private val baseHttpUrl = baseUrl.trimEnd('/').toHttpUrl()
    // Derived from the injected client, so it keeps that client's other settings, but it returns a
    // 3xx response as it is instead of following it; only logout uses it.
    private val noRedirectClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    suspend fun getOperationPresets(): List<OperationPresetDto> =
        getJson(url("operation-presets"), ListSerializer(OperationPresetDto.serializer()))

    suspend fun getAuthStatus(): AuthStatusDto =
        getJson(url("auth", "status"), AuthStatusDto.serializer())

    // A redirect after logout is accepted as success because this call does not follow redirects
    // and it widens the success range to 200..399.
    suspend fun logout() = withContext(Dispatchers.IO) {
        executeEmpty(
            Request.Builder()
                .url(url("auth", "logout"))
                .post(EMPTY_BODY)
                .build(),
            httpClient = noRedirectClient,
            successStatuses = 200..399,
        )
    }

    // Only the status is checked and no body is decoded, so the call returns Unit. It uses the
    // default client, so redirects are followed and only a final 2xx succeeds.
    suspend fun loginWithWechatMobile(code: String, state: String, clientNonce: String) = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            WechatMobileLoginRequestDto.serializer(),
            WechatMobileLoginRequestDto(code = code, state = state, clientNonce = clientNonce),
        ).toRequestBody(JSON_MEDIA_TYPE)
        executeEmpty(
            Request.Builder()
                .url(url("auth", "wechat", "mobile", "login"))
                .post(body)
                .build(),
        )
    }

    suspend fun createAppMinuteOrder(quantity: Int, clientOrderId: String): AppMinuteOrderDto =
        postJson(
            url("payments", "app", "orders"),
            AppMinuteOrderCreateRequestDto(quantity = quantity, clientOrderId = clientOrderId),
            AppMinuteOrderCreateRequestDto.serializer(),
            AppMinuteOrderDto.serializer(),
        )

    // addPathSegment percent-encodes the id, so a "/" inside it stays within one segment instead
    // of adding a path level.
    suspend fun getAppMinuteOrder(outTradeNo: String): AppMinuteOrderDto =
        getJson(url("payments", "app", "orders", outTradeNo), AppMinuteOrderDto.serializer())

    // limit is sent as a query parameter, for example ".../jobs?limit=5" with the default value.
    suspend fun listJobs(limit: Int = 5): List<JobDto> =
        getJson(
            baseHttpUrl.newBuilder()
                .addPathSegment("jobs")
                .addQueryParameter("limit", limit.toString())
                .build(),
            ListSerializer(JobDto.serializer()),
        )

    suspend fun getJob(jobId: String): JobDto =
        getJson(url("jobs", jobId), JobDto.serializer())

    // Passing a bare null with three arguments selects the Void? overload of postJson, which posts
    // an empty body.
    suspend fun cancelJob(jobId: String): JobDto =
        postJson(url("jobs", jobId, "cancel"), null, JobDto.serializer())

    suspend fun reprocessJob(jobId: String): JobDto =
        postJson(url("jobs", jobId, "reprocess"), null, JobDto.serializer())

    suspend fun submitSeparationJob(
        fileName: String,
        fileBody: RequestBody,
        form: SeparateJobForm = SeparateJobForm(),
    ): JobDto = postMultipart(
        url("jobs", "separate"),
        fileName = fileName,
        fileBody = fileBody,
        fields = form.toFields(),
        responseSerializer = JobDto.serializer(),
    )

    suspend fun submitDenoiseJob(
        fileName: String,
        fileBody: RequestBody,
        form: DenoiseJobForm = DenoiseJobForm(),
    ): JobDto = postMultipart(
        url("jobs", "denoise"),
        fileName = fileName,
        fileBody = fileBody,
        fields = form.toFields(),
        responseSerializer = JobDto.serializer(),
    )

    // The form has no default here, unlike the other submit calls, because UploadedMidiJobForm
    // needs a stem.
    suspend fun submitUploadedMidiJob(
        fileName: String,
        fileBody: RequestBody,
        form: UploadedMidiJobForm,
    ): JobDto = postMultipart(
        url("jobs", "midi", "upload"),
        fileName = fileName,
        fileBody = fileBody,
        fields = form.toFields(),
        responseSerializer = JobDto.serializer(),
    )

    suspend fun createMidiJob(jobId: String, artifactName: String, stem: String): JobDto =
        postJson(
            url("jobs", jobId, "midi"),
            MidiCreateRequestDto(artifactName = artifactName, stem = stem),
            MidiCreateRequestDto.serializer(),
            JobDto.serializer(),
        )

    suspend fun createOverlappingVoicesJob(
        jobId: String,
        artifactName: String,
        speakerCount: Int = 2,
    ): JobDto = postJson(
        url("jobs", jobId, "overlapping-voices"),
        OverlappingVoicesCreateRequestDto(artifactName = artifactName, speakerCount = speakerCount),
        OverlappingVoicesCreateRequestDto.serializer(),
        JobDto.serializer(),
    )

    suspend fun createHarmonyJob(
        jobId: String,
        artifactName: String,
        harmonyMode: String = "split",
    ): JobDto = postJson(
        url("jobs", jobId, "harmony"),
        HarmonyCreateRequestDto(artifactName = artifactName, harmonyMode = harmonyMode),
        HarmonyCreateRequestDto.serializer(),
        JobDto.serializer(),
    )

    suspend fun createChorusGenderJob(jobId: String, artifactName: String): JobDto =
        postJson(
            url("jobs", jobId, "chorus-gender"),
            ChorusGenderCreateRequestDto(artifactName = artifactName),
            ChorusGenderCreateRequestDto.serializer(),
            JobDto.serializer(),
        )

    private suspend fun <T> getJson(url: HttpUrl, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            executeJson(
                Request.Builder()
                    .url(url)
                    .get()
                    .build(),
                serializer,
            )
        }

    private suspend fun <Req, Resp> postJson(
        url: HttpUrl,
        payload: Req?,
        payloadSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Resp>,
    ): Resp = withContext(Dispatchers.IO) {
        // A null payload fails here with IllegalStateException before any request is made. This
        // sits outside executeJson's error mapping, so the exception reaches the caller unchanged.
        checkNotNull(payload) { "Payload required" }
        val body = json.encodeToString(payloadSerializer, payload)
            .toRequestBody(JSON_MEDIA_TYPE)
        executeJson(
            Request.Builder()
                .url(url)
                .post(body)
                .build(),
            responseSerializer,
        )
    }

    // The Void? parameter is never read. It only lets null-payload calls resolve to this overload,
    // which always posts EMPTY_BODY.
    private suspend fun <Resp> postJson(
        url: HttpUrl,
        payload: Void?,
        responseSerializer: KSerializer<Resp>,
    ): Resp = withContext(Dispatchers.IO) {
        executeJson(
            Request.Builder()
                .url(url)
                .post(EMPTY_BODY)
                .build(),
            responseSerializer,
        )
    }

    private suspend fun <Resp> postMultipart(
        url: HttpUrl,
        fileName: String,
        fileBody: RequestBody,
        fields: Map<String, String>,
        responseSerializer: KSerializer<Resp>,
    ): Resp = withContext(Dispatchers.IO) {
        // The binary part is always named "file" and is added first. Each field then follows as a
        // text part in map order, which for the buildMap results from toFields is insertion order.
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, fileBody)
            .apply {
                fields.forEach { (key, value) ->
                    addFormDataPart(key, value)
                }
            }
            .build()
        executeJson(
            Request.Builder()
                .url(url)
                .post(multipartBody)
                .build(),
            responseSerializer,
        )
    }

    // The body is read only on failure, to build the error. On success it is discarded and closed
    // by use.
    private fun executeEmpty(
        request: Request,
        httpClient: OkHttpClient = client,
        successStatuses: IntRange = 200..299,
    ) {
        // Network failures become ApiException with status 0, meaning no HTTP response was
        // received; ApiException passes through and anything else is rethrown unchanged.
        runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (response.code !in successStatuses) {
                    // A missing body is passed to the mapper as an empty string.
                    throw ApiErrorMapper.parse(response.code, response.body?.string().orEmpty())
                }
            }
        }.getOrElse { error ->
            throw when (error) {
                is ApiException -> error
                is IOException -> ApiException(status = 0, message = "网络连接失败，请稍后重试。")
                else -> error
            }
        }
    }

    // The whole body is read as text before the status check, so the same string feeds either
    // ApiErrorMapper or the decoder. isSuccessful means 200..299, so any final 3xx is treated as
    // an error here.
    private fun <T> executeJson(request: Request, serializer: KSerializer<T>): T =
        runCatching {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiErrorMapper.parse(response.code, body)
                }
                try {
                    json.decodeFromString(serializer, body)
                } catch (error: SerializationException) {
                    // Malformed JSON or a shape that does not match the serializer keeps the real
                    // HTTP status. For example, a 200 response with an HTML body becomes
                    // ApiException(status = 200).
                    throw ApiException(
                        status = response.code,
                        message = "服务返回了无法识别的响应，请刷新页面后重试。",
                    )
                }
            }
        }.getOrElse { error ->
            throw when (error) {
                is ApiException -> error
                is IOException -> ApiException(status = 0, message = "网络连接失败，请稍后重试。")
                else -> error
            }
        }

    // Segments are appended in order and each one is encoded on its own. For example, url("jobs",
    // "42", "cancel") gives "<base>/jobs/42/cancel".
    private fun url(vararg segments: String): HttpUrl =
        baseHttpUrl.newBuilder().run {
            segments.forEach(::addPathSegment)
            build()
        }

    // Each property left null is omitted from the multipart request, not sent as an empty field.
    data class SeparateJobForm(
        val profileId: String? = null,
        val purpose: String? = null,
        val midiTargetStems: List<String>? = null,
        val speakerCount: Int? = null,
        val harmonyMode: String? = null,
        val originalFilename: String? = null,
    ) {
        /**
         * For example, purpose = "midi", midiTargetStems = listOf("vocals", "bass") and
         * speakerCount = 3 give purpose=midi, midi_target_stems_json=["vocals","bass"] and
         * speaker_count=3.
         */
        fun toFields(): Map<String, String> = buildMap {
            profileId?.let { put("profile_id", it) }
            purpose?.let { put("purpose", it) }
            midiTargetStems?.let { put("midi_target_stems_json", it.toJsonArray()) }
            speakerCount?.let { put("speaker_count", it.toString()) }
            harmonyMode?.let { put("harmony_mode", it) }
            originalFilename?.let { put("original_filename", it) }
        }

        /**
         * This uses the default Json rather than the client's configured instance. An empty list
         * still produces "[]" and is sent, while null sends nothing.
         */
        private fun List<String>.toJsonArray(): String =
            Json.encodeToString(ListSerializer(String.serializer()), this)
    }

    // stem is always sent, and original_filename only when it is set.
    data class UploadedMidiJobForm(
        val stem: String,
        val originalFilename: String? = null,
    ) {
        fun toFields(): Map<String, String> = buildMap {
            put("stem", stem)
            originalFilename?.let { put("original_filename", it) }
        }
    }

    // Both fields are optional, so the default instance contributes no text parts at all.
    data class DenoiseJobForm(
        val profileId: String? = null,
        val originalFilename: String? = null,
    ) {
        fun toFields(): Map<String, String> = buildMap {
            profileId?.let { put("profile_id", it) }
            originalFilename?.let { put("original_filename", it) }
        }
    }

    private companion object {
        /**
         * Every JSON request body is labelled UTF-8 JSON.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * A zero-length body with no content type, shared by every bodiless POST, because OkHttp
         * needs a body for POST requests.
         */
        val EMPTY_BODY = ByteArray(0).toRequestBody(null, 0, 0)
    }
}
