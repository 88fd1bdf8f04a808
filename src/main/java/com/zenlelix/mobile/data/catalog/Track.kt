/*
 * Data holder pairing a track label with its pending text.
 */
package com.zenlelix.mobile.data.catalog

data class Track(val label: String, val pendingText: String)
