/*
 * Defines the app's named colour constants as ARGB values, which ZenlelixLightColors maps onto
 * Material colour roles.
 */
package com.zenlelix.mobile.ui.theme

import androidx.compose.ui.graphics.Color

val appCanvas = Color(0xFFF6F7F9)
val slate900 = Color(0xFF0F172A)
val slate700 = Color(0xFF334155)
val slate600 = Color(0xFF475569)
val slate500 = Color(0xFF64748B)
val slate100 = Color(0xFFF1F5F9)
val slate50 = Color(0xFFF8FAFC)
val neutralBorder = Color(0xFFE5E7EB)
val white = Color(0xFFFFFFFF)
val emerald600 = Color(0xFF059669)
val amber700 = Color(0xFFB45309)
val blue600 = Color(0xFF2563EB)
