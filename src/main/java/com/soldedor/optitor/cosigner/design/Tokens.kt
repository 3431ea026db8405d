package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.graphics.Color

object Tokens {
    // dark
    val groundDark = Color(0xFF0E1116)
    /**
     * Alpha byte FF makes every token fully opaque.
     */
    val surfaceDark = Color(0xFF171C23)
    val surface2Dark = Color(0xFF1F262F)
    val hairlineDark = Color(0xFF2A323C)
    val hairlineSoftDark = Color(0xFF222A33)
    val inkDark = Color(0xFFEEF2F6)
    val ink2Dark = Color(0xFF94A0AE)
    val ink3Dark = Color(0xFF5D6875)
    val brassDark = Color(0xFFBDFF2B)
    val brassBrightDark = Color(0xFFD0FF6B)
    val brassDimDark = Color(0xFF27400A)
    /**
     * Verify matches brass in both modes; only verifyDim and brassDim differ, and only in dark.
     */
    val verifyDark = Color(0xFFBDFF2B)
    val verifyDimDark = Color(0xFF1E2A0E)
    val rejectDark = Color(0xFFE44D90)
    val rejectDimDark = Color(0xFF3A1626)

    // light
    val groundLight = Color(0xFFEEF1F5)
    val surfaceLight = Color(0xFFFFFFFF)
    val surface2Light = Color(0xFFF4F6F9)
    val hairlineLight = Color(0xFFDEE3EA)
    val hairlineSoftLight = Color(0xFFE7EBF0)
    val inkLight = Color(0xFF111820)
    val ink2Light = Color(0xFF55606C)
    val ink3Light = Color(0xFF8B96A3)
    val brassLight = Color(0xFF35602A)
    val brassBrightLight = Color(0xFF2B6D16)
    val brassDimLight = Color(0xFFE7FFB1)
    val verifyLight = Color(0xFF35602A)
    val verifyDimLight = Color(0xFFE7FFB1)
    val rejectLight = Color(0xFF9D2459)
    val rejectDimLight = Color(0xFFFFD9EC)
}
