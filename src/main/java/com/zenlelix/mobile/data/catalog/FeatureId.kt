/*
 * Lists the feature identifiers, each paired with a string value.
 */
package com.zenlelix.mobile.data.catalog

enum class FeatureId(val value: String) {
    Vocal("vocal"),
    Stems("stems"),
    SixStems("sixStems"),
    Midi("midi"),
    Denoise("denoise"),
    Pro("pro"),
}
