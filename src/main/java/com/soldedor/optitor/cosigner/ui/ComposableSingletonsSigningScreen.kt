package com.soldedor.optitor.cosigner.ui

import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.session.SigningPhase
import com.soldedor.optitor.cosigner.session.SigningUiState

/**
 * Fixed lambda that renders SigningScreen in the Signing phase; as a top-level val, one instance
 * is reused.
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
