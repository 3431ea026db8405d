/*
 * Font sizes in sp that OptitorType reads, so they scale with the user's font size setting.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.unit.sp

object TypeScale {
    val enrollTitle = 28.sp
    val enrollSubtitle = 15.sp
    val checkMain = 15.sp
    val checkSub = 13.sp
    val fpMono = 13.5f.sp
    val labelSmall = 11.sp
    val appbarTitle = 18.sp
}
