/*
 * Draws a rounded, slate900-filled button that calls onOpen when tapped and shows the caller's
 * label through OpenButtonLabel.
 */
package com.zenlelix.mobile.ui.workspace

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate900

/**
 * The caller's modifier is kept and only gains a minimum height, so the button is never shorter
 * than 40dp.
 */
@Composable
internal fun OpenButton(
    onOpen: () -> Unit,
    enabled: Boolean,
    openLabel: String, modifier: Modifier
) {
    // With enabled false, taps are ignored and the disabled container and slate500 content colours
    // replace slate900.
    Button(onClick = onOpen, enabled = enabled, modifier = modifier.heightIn(min = 40.dp), shape = RoundedCornerShape(9.dp), colors = ButtonDefaults.buttonColors(containerColor = slate900, disabledContainerColor = Color(0xFFE2E8F0), disabledContentColor = slate500), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) { OpenButtonLabel(openLabel) }
}

/**
 * The open button's text: the caller's label, e.g. "打开音轨" or "打开 MIDI".
 */
@Composable
internal fun OpenButtonLabel(openLabel: String) {
    // Size and weight are fixed here, so every label renders alike.
    Text(openLabel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
