package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.unit.dp

/**
 * Shape and sizing dimensions used by the Compose UI.
 */
object Dimens {
    // Screen body
    val BodyPadTop = 8.dp
    /**
     * Side and bottom padding are both 20dp, while top padding is 8dp.
     */
    val BodyPadSide = 20.dp
    val BodyPadBottom = 20.dp

    // Seal
    val SealSize = 72.dp
    /**
     * 22dp is less than half of SealSize (36dp), so this radius cannot make the 72dp seal a
     * circle.
     */
    val SealRadius = 22.dp
    val SealGlyph = 32.dp

    // Checks card
    val ChecksRadius = 20.dp
    val CheckRowPadV = 14.dp
    val CheckRowPadH = 16.dp
    val CheckCircle = 19.dp
    /**
     * This has the same value as Hairline but is a separate constant.
     */
    val ChecksGap = 1.dp

    // Fingerprint card
    val FpRadius = 16.dp
    val FpPadV = 14.dp
    val FpPadH = 16.dp
    val FpMarginTop = 14.dp

    // Generic
    val FieldRadius = 16.dp
    val CardRadius = 22.dp
    val ButtonHeight = 56.dp
    val ButtonRadius = 18.dp
    val SecondaryButtonHeight = 52.dp

    // Stroke widths
    val Hairline = 1.dp
}
