/*
 * Renders the task-type picker as a composable function object: one row for each entry of
 * HomeTaskCatalog.taskTypes, in catalog order, with the selected type shown in darker, heavier
 * text and marked by a dot. Tapping a row closes the dropdown through the shared expanded state
 * and then passes the chosen type to the caller's callback.
 */
package com.zenlelix.mobile.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.ui.theme.slate600
import com.zenlelix.mobile.ui.theme.slate900

/**
 * Because it implements a composable function type, an instance can be passed anywhere a
 * composable content lambda is expected; the caller owns the expanded state that this content
 * writes to.
 */
internal class TaskTypeDropdownContent(
    private val selectedType: HomeTaskType,
    private val expanded: MutableState<Boolean>,
    private val onTaskTypeSelected: (HomeTaskType) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            HomeTaskCatalog.taskTypes.forEachIndexed { index, item ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable {
                                // The menu is collapsed before the callback runs, so it is already
                                // closed whichever type is tapped, including the one that is
                                // already selected.
                                expanded.value = false
                                onTaskTypeSelected(item)
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The item == selectedType test drives the text color, the weight and the dot,
                    // so the styling of a row changes only when the selected type changes.
                    Text(
                        text = item.label,
                        color = if (item == selectedType) slate900 else slate600,
                        fontWeight = if (item == selectedType) FontWeight.Black else FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The dot follows the label at the row's end, since the row spaces its
                    // children with SpaceBetween.
                    if (item == selectedType) {
                        Box(
                            modifier =
                                Modifier
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(slate900)
                        )
                    }
                }
                // Dividers go only between rows: three task types give two dividers, and a single
                // type gives none.
                if (index != HomeTaskCatalog.taskTypes.lastIndex) {
                    HorizontalDivider(color = Color(0xFFEEF2F7))
                }
            }
        }
    }
}
