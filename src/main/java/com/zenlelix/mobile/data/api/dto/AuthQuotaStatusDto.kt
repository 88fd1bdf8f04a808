/*
 * Holds a decoded JSON quota status, mapping snake_case keys to properties: guest job counts as
 * integers and free, paid and remaining time as seconds in doubles.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with zeros and an
 * empty timezone; timezone has no SerialName, so it reads the key "timezone".
 */
@Serializable
data class AuthQuotaStatusDto(
    @SerialName("guest_daily_limit") val guestDailyLimit: Int = 0,
    @SerialName("guest_used_jobs") val guestUsedJobs: Int = 0,
    @SerialName("guest_remaining_jobs") val guestRemainingJobs: Int = 0,
    @SerialName("free_daily_seconds") val freeDailySeconds: Double = 0.0,
    @SerialName("used_seconds") val usedSeconds: Double = 0.0,
    @SerialName("free_remaining_seconds") val freeRemainingSeconds: Double = 0.0,
    @SerialName("paid_balance_seconds") val paidBalanceSeconds: Double = 0.0,
    @SerialName("paid_used_seconds") val paidUsedSeconds: Double = 0.0,
    @SerialName("remaining_seconds") val remainingSeconds: Double = 0.0,
    @SerialName("total_remaining_seconds") val totalRemainingSeconds: Double = 0.0,
    val timezone: String = "",
)
