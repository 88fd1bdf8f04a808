package com.zenlelix.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and the leading FF keeps every color fully opaque.
 */
val AppCanvas = Color(0xFFF6F7F9)
val Slate900 = Color(0xFF0F172A)
val Slate700 = Color(0xFF334155)
val Slate600 = Color(0xFF475569)
val Slate500 = Color(0xFF64748B)
val Slate100 = Color(0xFFF1F5F9)
val Slate50 = Color(0xFFF8FAFC)
val NeutralBorder = Color(0xFFE5E7EB)
val White = Color(0xFFFFFFFF)
val Emerald600 = Color(0xFF059669)
val Amber700 = Color(0xFFB45309)
val Blue600 = Color(0xFF2563EB)
