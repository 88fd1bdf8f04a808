/*
 * Two harmony modes, split and extract, each with a string value.
 */
package com.zenlelix.mobile.data.catalog

enum class HarmonyMode(val value: String) {
    Split("split"),
    Extract("extract"),
}
