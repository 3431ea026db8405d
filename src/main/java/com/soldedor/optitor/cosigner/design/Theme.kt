/*
 * Wraps content in the app theme. It picks the dark or light OptitorColors palette, maps some of
 * its colors onto a Material color scheme, and provides the palette through LocalOptitorColors
 * around MaterialTheme. Content can then read either the palette or Material's colors.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Readers with no provider above them get the dark palette. Because the local is static, a new
 * value recomposes the whole provided subtree instead of tracking individual reads.
 */
val LocalOptitorColors = staticCompositionLocalOf { OptitorColors.dark() }

@Composable
fun OptitorTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val colors = if (darkTheme) OptitorColors.dark() else OptitorColors.light()
    // Only a few Material roles are mapped; the rest keep Material defaults.
    val colorScheme =
        if (darkTheme) {
            darkColorScheme(
                primary = colors.brass, onPrimary = colors.ground,
                background = colors.ground, onBackground = colors.ink,
                surface = colors.surface, onSurface = colors.ink,
                surfaceVariant = colors.surface2,
                error = colors.reject,
                outline = colors.hairline,
            )
        } else {
            // The only difference from the dark mapping is onPrimary, which takes surface here
            // rather than ground.
            lightColorScheme(
                primary = colors.brass, onPrimary = colors.surface,
                background = colors.ground, onBackground = colors.ink,
                surface = colors.surface, onSurface = colors.ink,
                surfaceVariant = colors.surface2,
                error = colors.reject,
                outline = colors.hairline,
            )
        }
    // The provider sits outside MaterialTheme, so everything in content sees both the palette and
    // the Material theme.
    CompositionLocalProvider(LocalOptitorColors provides colors) {
        MaterialTheme(colorScheme = colorScheme, typography = optitorMaterialTypography, content = content)
    }
}
