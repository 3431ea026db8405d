package com.soldedor.optitor.cosigner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soldedor.optitor.cosigner.design.BrassSpinner
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.HeroBadge
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.PrimaryButton
import com.soldedor.optitor.cosigner.design.ScreenHeader
import com.soldedor.optitor.cosigner.enroll.TokenProvider

/**
 * Adapts a lambda that supplies the bearer token onto the [TokenProvider] interface.
 */
private fun tokenProvider(block: () -> String): TokenProvider = object : TokenProvider {
    // block() runs on every bearerToken() call, so each call reads the current token rather than
    // one captured at creation.
    override fun bearerToken(): String = block()
}

/**
 * One screen covers both states. A null error shows the spinner and prompt, and a non-null error
 * shows its text with a retry button.
 */
@Composable
private fun DeviceAuthorizingScreen(error: String?, onRetry: () -> Unit) {
    val c = LocalOptitorColors.current
    // The reject overlay and the "Try again" bar appear only while error is non-null.
    OptitorScreen(
        errorOverlay = if (error != null) c.reject else null,
        topBar = if (error != null) ({ PrimaryButton(label = "Try again", onClick = onRetry) }) else null,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(72.dp))
        HeroBadge(
            tint = if (error != null) c.reject else c.brass,
            content = {
                if (error == null) BrassSpinner(size = 28.dp)
                else Glyph(Glyphs.Alert, c.reject, 30.dp, 2f)
            },
        )
        Spacer(Modifier.height(24.dp))
        ScreenHeader(
            title = if (error == null) "Confirm it's you" else "Couldn't authorize this phone",
            subtitle = if (error == null)
                "Use your fingerprint or face so this phone can sign in with its own key. No password needed."
            else error,
            centered = true,
        )
    }
}
