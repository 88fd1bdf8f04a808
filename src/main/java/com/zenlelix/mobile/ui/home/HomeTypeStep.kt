package com.zenlelix.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProductCatalog
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.ui.theme.slate100
import com.zenlelix.mobile.ui.theme.slate50
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate600
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white
import com.zenlelix.mobile.ui.workspace.TaskTypeDropdownContent
import com.zenlelix.mobile.ui.workspace.isSelectionLocked

/**
 * Step 1 of the home tab: the task type, chosen from a menu of the catalog's types
 * ([TaskTypeDropdownContent]), its description and output tracks, and the options the harmony and
 * MIDI types take. Nothing can be changed while an upload or a job runs.
 */
@Composable
internal fun HomeTypeStep(
    state: HomeUiState,
    layout: HomeResponsiveLayout,
    onSelectType: (HomeTaskType) -> Unit,
    onSelectHarmonyMode: (HarmonyMode) -> Unit,
    onSelectMidiSourceMode: (MidiSourceMode) -> Unit,
    onToggleMidiStem: (MidiStem) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    val locked = isSelectionLocked(state.viewStatus)
    val selectedType = state.selectedType
    val config = state.taskConfig
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clip(innerShape)
                    .semantics { contentDescription = "分离类型：${selectedType.label}" }
                    .clickable(enabled = !locked) { expanded.value = true },
                shape = innerShape,
                color = slate50,
                contentColor = slate900,
            ) {
                Row(
                    modifier = Modifier
                        .border(1.dp, Color(0xFFE2E8F0), innerShape)
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("分离类型", color = slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                        Text(
                            selectedType.label,
                            color = if (locked) slate500 else slate900,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 21.sp,
                        )
                    }
                    Text(
                        text = if (expanded.value) "⌃" else "⌄",
                        color = slate500,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 16.sp,
                    )
                }
            }
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.background(white),
            ) {
                TaskTypeDropdownContent(selectedType, expanded, onSelectType)()
            }
        }
        if (config.description.isNotBlank()) {
            Text(config.description, color = slate600, fontSize = 13.sp, lineHeight = 19.sp)
        }
        when (selectedType) {
            HomeTaskType.Harmony -> TypeOptionChips(
                options = HarmonyMode.entries,
                optionLabel = { ProductCatalog.harmonyModelOptionByMode(it)?.title ?: it.value },
                isSelected = { it == state.selection.harmonyMode },
                enabled = !locked,
                layout = layout,
                onClick = onSelectHarmonyMode,
            )
            HomeTaskType.Midi -> {
                TypeOptionChips(
                    options = MidiSourceMode.entries,
                    optionLabel = {
                        when (it) {
                            MidiSourceMode.CompleteSong -> "完整歌曲"
                            MidiSourceMode.SingleStem -> "单独音轨"
                        }
                    },
                    isSelected = { it == state.selection.midiSourceMode },
                    enabled = !locked,
                    layout = layout,
                    onClick = onSelectMidiSourceMode,
                )
                TypeOptionChips(
                    options = HomeTaskCatalog.midiStems,
                    optionLabel = MidiStem::label,
                    isSelected = { it in state.selection.midiStems },
                    enabled = !locked,
                    layout = layout,
                    onClick = onToggleMidiStem,
                )
            }
            else -> Unit
        }
        if (config.tracks.isNotEmpty()) {
            Text(
                text = "输出：${config.tracks.joinToString(" · ")}",
                color = slate500,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * One row of choice chips, in the music library's folder-chip style. Compact layouts stack them
 * full width; otherwise they scroll sideways.
 */
@Composable
private fun <T> TypeOptionChips(
    options: List<T>,
    optionLabel: (T) -> String,
    isSelected: (T) -> Boolean,
    enabled: Boolean,
    layout: HomeResponsiveLayout,
    onClick: (T) -> Unit,
) {
    val chip: @Composable (T, Modifier) -> Unit = { option, chipModifier ->
        val selected = isSelected(option)
        Surface(
            onClick = { onClick(option) },
            modifier = chipModifier.heightIn(min = 40.dp),
            enabled = enabled,
            shape = RoundedCornerShape(13.dp),
            color = if (selected) slate900 else slate100,
            contentColor = if (selected) white else slate600,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = optionLabel(option),
                    modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp,
                )
            }
        }
    }
    if (layout.stackCompactRows) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { chip(it, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            options.forEach { chip(it, Modifier) }
        }
    }
}
