/*
 * Persists three independent entries in one preferences DataStore: the current job id, a pending
 * payment intent and a WeChat login state, the latter two as JSON. Each Flow re-decodes and
 * validates on every emission, so a blank or corrupt stored value appears as null instead of
 * throwing. Setters drop records that fail the same checks. The clear and consume calls compare
 * and remove inside one edit, so a mismatched id or state leaves the entry untouched.
 */
package com.zenlelix.mobile.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Top-level delegate, so every CurrentJobStore shares the single DataStore file named
 * workspace_state.
 */
private val Context.workspaceDataStore by preferencesDataStore(name = "workspace_state")

class CurrentJobStore(context: Context) {
    private val dataStore = context.applicationContext.workspaceDataStore
    // ignoreUnknownKeys lets stored JSON carrying extra fields still decode into the records.
    private val json = Json {
        ignoreUnknownKeys = true
    }

    // A stored blank id is reported as null, the same as an absent key.
    val currentJobId: Flow<String?> = dataStore.data.map { preferences ->
        preferences[CURRENT_JOB_ID]?.takeIf { it.isNotBlank() }
    }

    val paymentIntent: Flow<PaymentIntentRecord?> = dataStore.data.map { preferences ->
        preferences[PAYMENT_INTENT].decodePaymentIntent()
    }

    val wechatLoginState: Flow<WechatLoginStateRecord?> = dataStore.data.map { preferences ->
        preferences[WECHAT_LOGIN_STATE].decodeWechatLoginState()
    }

    suspend fun setCurrentJobId(jobId: String) {
        dataStore.edit { preferences ->
            preferences[CURRENT_JOB_ID] = jobId
        }
    }

    suspend fun clearCurrentJobId() {
        dataStore.edit { preferences ->
            preferences.remove(CURRENT_JOB_ID)
        }
    }

    suspend fun setPaymentIntent(record: PaymentIntentRecord) {
        // Records with a blank order id or a quantity below 1 are ignored without error, matching
        // what decodePaymentIntent would reject.
        if (record.clientOrderId.isBlank() || record.quantity < 1) return
        // A blank trade number is stored as null, so readers need only a null check.
        val sanitized = record.copy(outTradeNo = record.outTradeNo?.takeIf { it.isNotBlank() })
        dataStore.edit { preferences ->
            preferences[PAYMENT_INTENT] = json.encodeToString(sanitized)
        }
    }

    // With no id, the entry is removed unconditionally; with an id, it is removed only when the
    // stored intent's clientOrderId equals it, and an undecodable value never matches.
    suspend fun clearPaymentIntent(clientOrderId: String? = null) {
        dataStore.edit { preferences ->
            if (clientOrderId == null) {
                preferences.remove(PAYMENT_INTENT)
                return@edit
            }
            val current = preferences[PAYMENT_INTENT].decodePaymentIntent()
            if (current?.clientOrderId == clientOrderId) {
                preferences.remove(PAYMENT_INTENT)
            }
        }
    }

    suspend fun setWechatLoginState(record: WechatLoginStateRecord) {
        if (record.state.isBlank() || record.clientNonce.isBlank()) return
        dataStore.edit { preferences ->
            preferences[WECHAT_LOGIN_STATE] = json.encodeToString(record)
        }
    }

    suspend fun clearWechatLoginState(state: String? = null) {
        dataStore.edit { preferences ->
            if (state == null) {
                preferences.remove(WECHAT_LOGIN_STATE)
                return@edit
            }
            val current = preferences[WECHAT_LOGIN_STATE].decodeWechatLoginState()
            if (current?.state == state) {
                preferences.remove(WECHAT_LOGIN_STATE)
            }
        }
    }

    // Reads, compares and removes within one edit transaction, so a given state is consumed at
    // most once and a repeat call returns null; blank input returns null without touching storage.
    suspend fun consumeWechatLoginState(state: String): WechatLoginStateRecord? {
        val expected = state.takeIf { it.isNotBlank() } ?: return null
        var consumed: WechatLoginStateRecord? = null
        dataStore.edit { preferences ->
            val current = preferences[WECHAT_LOGIN_STATE].decodeWechatLoginState()
            if (current?.state == expected) {
                consumed = current
                preferences.remove(WECHAT_LOGIN_STATE)
            }
        }
        return consumed
    }

    private fun String?.decodePaymentIntent(): PaymentIntentRecord? {
        if (isNullOrBlank()) return null
        // runCatching turns corrupt JSON into null rather than an exception inside the flow.
        return runCatching { json.decodeFromString<PaymentIntentRecord>(this) }
            .getOrNull()
            ?.takeIf {
                it.clientOrderId.isNotBlank() &&
                    it.quantity >= 1
            }
    }

    private fun String?.decodeWechatLoginState(): WechatLoginStateRecord? {
        if (isNullOrBlank()) return null
        return runCatching { json.decodeFromString<WechatLoginStateRecord>(this) }
            .getOrNull()
            ?.takeIf { it.state.isNotBlank() && it.clientNonce.isNotBlank() }
    }

    // Renaming any of these keys leaves previously stored values unread.
    private companion object {
        val CURRENT_JOB_ID = stringPreferencesKey("current_job_id")
        val PAYMENT_INTENT = stringPreferencesKey("payment_intent")
        val WECHAT_LOGIN_STATE = stringPreferencesKey("wechat_login_state")
    }
}
