/*
 * Raw opaque ARGB colors for the two palettes. Each palette has the same fifteen roles,
 * distinguished by a Dark or Light suffix.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.graphics.Color

object Tokens {
    // dark
    val GroundDark = Color(0xFF0E1116)
    val SurfaceDark = Color(0xFF171C23)
    val Surface2Dark = Color(0xFF1F262F)
    val HairlineDark = Color(0xFF2A323C)
    val HairlineSoftDark = Color(0xFF222A33)
    val InkDark = Color(0xFFEEF2F6)
    val Ink2Dark = Color(0xFF94A0AE)
    val Ink3Dark = Color(0xFF5D6875)
    val BrassDark = Color(0xFFBDFF2B)
    val BrassBrightDark = Color(0xFFD0FF6B)
    val BrassDimDark = Color(0xFF27400A)
    /**
     * Same value as BrassDark. VerifyDimDark, however, differs from BrassDimDark.
     */
    val VerifyDark = Color(0xFFBDFF2B)
    val VerifyDimDark = Color(0xFF1E2A0E)
    val RejectDark = Color(0xFFE44D90)
    val RejectDimDark = Color(0xFF3A1626)

    // light
    val GroundLight = Color(0xFFEEF1F5)
    val SurfaceLight = Color(0xFFFFFFFF)
    val Surface2Light = Color(0xFFF4F6F9)
    val HairlineLight = Color(0xFFDEE3EA)
    val HairlineSoftLight = Color(0xFFE7EBF0)
    val InkLight = Color(0xFF111820)
    val Ink2Light = Color(0xFF55606C)
    val Ink3Light = Color(0xFF8B96A3)
    val BrassLight = Color(0xFF35602A)
    val BrassBrightLight = Color(0xFF2B6D16)
    val BrassDimLight = Color(0xFFE7FFB1)
    /**
     * Same value as BrassLight. VerifyDimLight also matches BrassDimLight.
     */
    val VerifyLight = Color(0xFF35602A)
    val VerifyDimLight = Color(0xFFE7FFB1)
    val RejectLight = Color(0xFF9D2459)
    val RejectDimLight = Color(0xFFFFD9EC)
}
