/*
 * Defines the fifteen colour roles the UI reads, plus an isDark flag, with two factories that fill
 * every role from Tokens constants. dark() uses the Tokens entries ending in Dark and sets isDark
 * true. light() uses the entries ending in Light and sets isDark false. Because it is a data
 * class, copy() can override single roles on either palette.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.graphics.Color

/**
 * The colour roles the Cosigner UI consumes. Two palettes exist (dark + light);
 * [LocalOptitorColors] provides the one in use.
 */
data class OptitorColors(
    val ground: Color,
    val surface: Color,
    val surface2: Color,
    val hairline: Color,
    val hairlineSoft: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val brass: Color,
    val brassBright: Color,
    val brassDim: Color,
    val verify: Color,
    val verifyDim: Color,
    val reject: Color,
    val rejectDim: Color,
    val isDark: Boolean,
) {
    /**
     * Each factory call builds a new instance rather than returning a shared one.
     */
    companion object {
        /**
         * isDark is set here so callers can branch on the theme without comparing colours.
         */
        fun dark(): OptitorColors = OptitorColors(
            ground = Tokens.GroundDark,
            surface = Tokens.SurfaceDark,
            surface2 = Tokens.Surface2Dark,
            hairline = Tokens.HairlineDark,
            hairlineSoft = Tokens.HairlineSoftDark,
            ink = Tokens.InkDark,
            ink2 = Tokens.Ink2Dark,
            ink3 = Tokens.Ink3Dark,
            brass = Tokens.BrassDark,
            brassBright = Tokens.BrassBrightDark,
            brassDim = Tokens.BrassDimDark,
            verify = Tokens.VerifyDark,
            verifyDim = Tokens.VerifyDimDark,
            reject = Tokens.RejectDark,
            rejectDim = Tokens.RejectDimDark,
            isDark = true,
        )

        /**
         * This mirrors dark() role for role, so a new role must be added to both factories.
         */
        fun light(): OptitorColors = OptitorColors(
            ground = Tokens.GroundLight,
            surface = Tokens.SurfaceLight,
            surface2 = Tokens.Surface2Light,
            hairline = Tokens.HairlineLight,
            hairlineSoft = Tokens.HairlineSoftLight,
            ink = Tokens.InkLight,
            ink2 = Tokens.Ink2Light,
            ink3 = Tokens.Ink3Light,
            brass = Tokens.BrassLight,
            brassBright = Tokens.BrassBrightLight,
            brassDim = Tokens.BrassDimLight,
            verify = Tokens.VerifyLight,
            verifyDim = Tokens.VerifyDimLight,
            reject = Tokens.RejectLight,
            rejectDim = Tokens.RejectDimLight,
            isDark = false,
        )
    }
}
