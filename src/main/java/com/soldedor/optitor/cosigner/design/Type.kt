/*
 * Builds the Material Typography passed to MaterialTheme and overrides three roles, while every
 * other role keeps Material's defaults.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * 14sp in the default family, with weight and line height left to their defaults.
 */
private val style = TextStyle(fontSize = 14.sp, fontFamily = OptitorType.sans)

val optitorMaterialTypography =
    Typography(
        titleLarge = OptitorType.appbarTitle,
        bodyMedium = style,
        labelSmall = OptitorType.label,
    )
