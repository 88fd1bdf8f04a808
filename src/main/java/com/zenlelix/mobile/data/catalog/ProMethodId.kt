/*
 * Lists the pro method ids, each paired with its serialized string value.
 */
package com.zenlelix.mobile.data.catalog

enum class ProMethodId(
    val value: String,
) {
    Overlap("overlap"),
    Harmony("harmony"),
    ChorusGender("chorusGender"),
    Crosstalk("crosstalk"),
    Wind("wind"),
    Saxophone("saxophone"),
    Deep("deep"),
}
