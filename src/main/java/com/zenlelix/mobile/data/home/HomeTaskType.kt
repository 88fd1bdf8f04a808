/*
 * Enumerates twelve task kinds, each pairing a camelCase string key with a Chinese label.
 */
package com.zenlelix.mobile.data.home

/**
 * Declaration order sets ordinal and the order of entries.
 */
enum class HomeTaskType(
    val value: String,
    val label: String,
) {
    Vocal("vocal", "人声分离"),
    Stems("stems", "4轨分离"),
    SixStems("sixStems", "6轨分离"),
    Midi("midi", "音频转 MIDI"),
    Denoise("denoise", "音频降噪"),
    Overlap("overlap", "重叠人声分离"),
    Harmony("harmony", "和声分离"),
    ChorusGender("chorusGender", "合唱男女声分离"),
    Crosstalk("crosstalk", "漏音串音消除"),
    Wind("wind", "管乐分离"),
    Saxophone("saxophone", "萨克斯分离"),
    Deep("deep", "深度分离"),
}
