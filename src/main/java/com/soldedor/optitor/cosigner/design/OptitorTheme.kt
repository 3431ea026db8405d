package com.soldedor.optitor.cosigner.design

import androidx.compose.runtime.Composable

/**
 * Simple holder for the palette. Colours are read directly from
 * `LocalOptitorColors.current`.
 */
object OptitorTheme {
    /**
     * This is readable only in composables and returns the nearest provided palette.
     */
    val colors: OptitorColors
        @Composable
        get() = LocalOptitorColors.current
}
