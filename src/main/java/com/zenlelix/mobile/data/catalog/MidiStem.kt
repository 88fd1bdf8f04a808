/*
 * Stems offered for MIDI conversion, each with a string value, a Chinese label and a Chinese
 * description.
 */
package com.zenlelix.mobile.data.catalog

enum class MidiStem(
    val value: String,
    val label: String,
    val description: String,
) {
    Vocals("vocals", "人声", "适合人声音轨或完整歌曲里的人声部分。"),
    Bass("bass", "贝斯", "适合低频贝斯音轨，生成可编辑音符。"),
    Drums("drums", "鼓", "适合鼓组音轨，生成鼓组 MIDI。"),
    Piano("piano", "钢琴", "普通版钢琴转写，复杂演奏后续会有专业版。"),
    Guitar("guitar", "吉他", "普通版吉他转写，复杂演奏后续会有专业版。"),
}
