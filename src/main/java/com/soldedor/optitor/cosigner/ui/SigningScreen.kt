/*
 * Renders the progress and outcome of one signing session from a SigningUiState, with the phase
 * choosing the accent color, the badge glyph or spinner, the title and the subtitle. SigningScreen
 * reads the theme colors once and picks an ambient accent only for the finished phases. It hands
 * the badge to StatusIndicator and the text to titleFor and subtitleFor, then lists the
 * transaction and session ids in identifier cards. Both text helpers are exhaustive when
 * expressions over SigningPhase, so a new phase will not compile until each of them maps it.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.soldedor.optitor.cosigner.design.BrassSpinner
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.HeroBadge
import com.soldedor.optitor.cosigner.design.IdentifierCard
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.session.SigningPhase
import com.soldedor.optitor.cosigner.session.SigningUiState

/** Connect / authenticate / sign progress + result for a transaction. */
@Composable
fun SigningScreen(state: SigningUiState, modifier: Modifier = Modifier) {
    val colors = LocalOptitorColors.current
    // The ambient accent is null for every in-progress phase, so the screen is tinted only once
    // the session ends in Done or Failed.
    val ambient = when (state.phase) {
        SigningPhase.Done -> colors.verify
        SigningPhase.Failed -> colors.reject
        else -> null
    }
    OptitorScreen(
        modifier = modifier,
        accent = ambient,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        StatusIndicator(state.phase)
        Spacer(Modifier.height(20.dp))
        Text(
            text = titleFor(state.phase),
            style = OptitorType.enrollTitle.copy(textAlign = TextAlign.Center),
            color = colors.ink,
        )
        Spacer(Modifier.height(6.dp))
        // A failed session's subtitle carries the error text, so it takes the reject color; every
        // other phase uses the secondary ink.
        Text(
            text = subtitleFor(state.phase, state.message),
            style = OptitorType.enrollSubtitle,
            color = if (state.phase == SigningPhase.Failed) colors.reject else colors.ink2,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        IdentifierCard("Transaction", state.txId)
        Spacer(Modifier.height(10.dp))
        IdentifierCard("Session", state.sessionId)
    }
}

@Composable
private fun StatusIndicator(phase: SigningPhase) {
    val colors = LocalOptitorColors.current
    // Unlike the screen's ambient accent, the badge always has a color: brass for Idle,
    // Connecting, Authenticating and Signing, so the spinner stays visible while work is in
    // progress.
    val accent = when (phase) {
        SigningPhase.Done -> colors.verify
        SigningPhase.Failed -> colors.reject
        else -> colors.brass
    }
    HeroBadge(color = accent) {
        when (phase) {
            SigningPhase.Done -> Glyph(Glyphs.check, accent, 30.dp, 2.4f)
            SigningPhase.Failed -> Glyph(Glyphs.alert, accent, 30.dp, 2f)
            else -> BrassSpinner(28.dp, accent)
        }
    }
}

private fun titleFor(phase: SigningPhase): String = when (phase) {
    SigningPhase.Done -> "Signed"
    SigningPhase.Failed -> "Couldn't sign"
    // Idle shares the Connecting title, so a session that has not started yet already reads as
    // connecting.
    SigningPhase.Idle, SigningPhase.Connecting -> "Connecting…"
    SigningPhase.Authenticating -> "Authenticating…"
    SigningPhase.Signing -> "Signing…"
}

private fun subtitleFor(phase: SigningPhase, message: String?): String = when (phase) {
    SigningPhase.Done -> "Your share completed its part of the signature."
    // The state's message wins when present: a message of "Timeout" shows "Timeout", while a null
    // message falls back to the generic text.
    SigningPhase.Failed -> message ?: "The session ended before completing."
    SigningPhase.Idle, SigningPhase.Connecting -> "Opening the secure relay to your co-signers."
    SigningPhase.Authenticating -> "Proving this device with your biometric."
    SigningPhase.Signing -> "Running the multi-party ceremony. Keep the app open."
}

@Preview(showBackground = true)
@Composable
private fun SigningPreview() {
    // The Signing phase gives a brass spinner, an in-progress title and no ambient tint.
    OptitorTheme(true) {
        SigningScreen(
            state = SigningUiState(
                phase = SigningPhase.Signing,
                txId = "0x81a4c2e0f3d3b7a9182ce44b97a1j4d33811",
                sessionId = "3f0d6c1a2b9e4578ad3f21c08b57e6a9",
                message = null,
            ),
        )
    }
}

/**
 * Shows the same Signing-phase screen as a lambda, but without the OptitorTheme wrapper, so its
 * colors come from whatever composition invokes it.
 */
val signingScreenPreview: @Composable () -> Unit = {
    SigningScreen(
        state = SigningUiState(
            phase = SigningPhase.Signing,
            sessionId = "b3f1c0a29d4e4f7a8c1b2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b9c0d1e2f3a",
            txId = "tx_0f9a3c17eb0000000000000000000000000000000000000000000000000000",
        ),
    )
}
