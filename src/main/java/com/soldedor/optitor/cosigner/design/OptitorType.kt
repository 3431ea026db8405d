/*
 * Named Compose text styles, each pairing a size from TypeScale with a weight and one of two font
 * families, some adding letter spacing, alignment or line height. optitorMaterialTypography reuses
 * appbarTitle and label as Material roles.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object OptitorType {
    val mono = FontFamily.Monospace
    val sans = FontFamily.Default

    /**
     * Letter spacing in em scales with font size: at 28sp, -0.02em tightens each character by
     * about 0.56sp.
     */
    val enrollTitle = TextStyle(
        fontSize = TypeScale.enrollTitle, fontWeight = FontWeight.W700, fontFamily = sans,
        letterSpacing = (-0.02).em, textAlign = TextAlign.Center, lineHeight = 34.sp,
    )
    val enrollSubtitle = TextStyle(
        fontSize = TypeScale.enrollSubtitle, fontWeight = FontWeight.W400, fontFamily = sans,
        textAlign = TextAlign.Center, lineHeight = 22.sp,
    )
    /**
     * No lineHeight is set here, so the text's default line height applies.
     */
    val checkMain = TextStyle(
        fontSize = TypeScale.checkMain, fontWeight = FontWeight.W500, fontFamily = sans,
    )
    val checkSub = TextStyle(
        fontSize = TypeScale.checkSub, fontWeight = FontWeight.W400, fontFamily = sans,
        lineHeight = 18.sp,
    )
    /**
     * Uses the only fractional size, 13.5sp, with the monospace family so characters keep equal
     * widths.
     */
    val monoData = TextStyle(
        fontSize = TypeScale.fpMono, fontWeight = FontWeight.W400, fontFamily = mono,
        lineHeight = 20.sp,
    )
    /**
     * At 11sp, 0.13em adds about 1.43sp between characters.
     */
    val label = TextStyle(
        fontSize = TypeScale.labelSmall, fontWeight = FontWeight.W600, fontFamily = sans,
        letterSpacing = 0.13.em,
    )
    val appbarTitle = TextStyle(
        fontSize = TypeScale.appbarTitle, fontWeight = FontWeight.W600, fontFamily = sans,
        letterSpacing = (-0.01).em,
    )
}
