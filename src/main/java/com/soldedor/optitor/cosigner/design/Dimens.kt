package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.unit.dp

/**
 * Shape and sizing dimensions used by the Compose UI.
 */
object Dimens {
    // Screen body
    val bodyPadTop = 8.dp
    /**
     * Side and bottom padding are both 20dp, while top padding is 8dp.
     */
    val bodyPadSide = 20.dp
    val bodyPadBottom = 20.dp

    // Seal
    val sealSize = 72.dp
    /**
     * 22dp is less than half of sealSize (36dp), so this radius cannot make the 72dp seal a
     * circle.
     */
    val sealRadius = 22.dp
    val sealGlyph = 32.dp

    // Checks card
    val checksRadius = 20.dp
    val checkRowPadV = 14.dp
    val checkRowPadH = 16.dp
    val checkCircle = 19.dp
    /**
     * This has the same value as hairline but is a separate constant.
     */
    val checksGap = 1.dp

    // Fingerprint card
    val fpRadius = 16.dp
    val fpPadV = 14.dp
    val fpPadH = 16.dp
    val fpMarginTop = 14.dp

    // Generic
    val fieldRadius = 16.dp
    val cardRadius = 22.dp
    val buttonHeight = 56.dp
    val buttonRadius = 18.dp
    val secondaryButtonHeight = 52.dp

    // Stroke widths
    val hairline = 1.dp
}
