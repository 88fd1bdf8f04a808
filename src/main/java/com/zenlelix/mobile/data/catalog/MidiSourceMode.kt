/*
 * Two MIDI source choices, complete song or single stem, each with a string value.
 */
package com.zenlelix.mobile.data.catalog

enum class MidiSourceMode(val value: String) {
    CompleteSong("completeSong"),
    SingleStem("singleStem"),
}
