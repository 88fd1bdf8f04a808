/*
 * Checks each event as it is built. The id and every property key must be registered, and each
 * value can be at most 128 characters. A 129-character value makes construction throw
 * IllegalArgumentException.
 */
package com.zenlelix.mobile.analytics

data class AnalyticsEvent(
    val id: String,
    val properties: Map<String, String> = emptyMap(),
) {
    init {
        require(id in AnalyticsEventIds.ALL) { "Unregistered analytics event: $id" }
        properties.keys.forEach { key ->
            require(key in AnalyticsPropertyKeys.ALL) { "Analytics event contains an unregistered property" }
        }
        properties.values.forEach { value ->
            require(value.length <= MAX_PROPERTY_VALUE_LENGTH) { "Analytics property value is too long" }
        }
    }

    private companion object {
        const val MAX_PROPERTY_VALUE_LENGTH = 128
    }
}
