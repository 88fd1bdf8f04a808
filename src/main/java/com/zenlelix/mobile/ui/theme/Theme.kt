/*
 * Builds a single light Material 3 theme from the named colours, a rounded shape scale and the
 * default typography, and applies it through ZenlelixTheme.
 */
package com.zenlelix.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Only these roles are set, and every other colour role keeps lightColorScheme's default; no dark
 * scheme is defined here.
 */
private val ZenlelixLightColors = lightColorScheme(
    primary = slate900,
    onPrimary = white,
    secondary = slate700,
    onSecondary = white,
    background = appCanvas,
    onBackground = slate900,
    surface = white,
    onSurface = slate900,
    surfaceVariant = slate50,
    onSurfaceVariant = slate600,
    outline = neutralBorder
)

/**
 * Corner radii grow from 10dp for extraSmall to 28dp for extraLarge, and each component picks a
 * size through its Material shape role.
 */
val ZenlelixShapes = Shapes(
    extraSmall = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
    small = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
    medium = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
    large = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
    extraLarge = androidx.compose.foundation.shape.RoundedCornerShape(28.dp)
)

/**
 * Material 3's default type scale; screens set their own sizes and weights where they differ.
 */
val ZenlelixTypography = Typography()

@Composable
internal fun ZenlelixTheme(content: @Composable () -> Unit) {
    // Wraps the content so that every composable inside it reads these colours, shapes and type
    // styles through MaterialTheme.
    MaterialTheme(
        colorScheme = ZenlelixLightColors,
        shapes = ZenlelixShapes,
        typography = ZenlelixTypography,
        content = content
    )
}
