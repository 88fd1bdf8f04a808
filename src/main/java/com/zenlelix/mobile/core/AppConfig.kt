package com.zenlelix.mobile.core

/**
 * Central app configuration.
 */
object AppConfig {
    /**
     * Trailing slashes are removed, so a "/"-prefixed path appends with one slash.
     */
    val apiBaseUrl: String = (System.getProperty("zenlelix.apiBaseUrl") ?: "https://www.app.example").trimEnd('/')
}
