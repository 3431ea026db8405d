package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.soldedor.optitor.cosigner.session.ActivationPhase
import com.soldedor.optitor.cosigner.session.ActivationUiState
import com.soldedor.optitor.cosigner.ui.HomeMode

/** Once activation has completed, switches Home to the signer mode and hides the activation screen. */
suspend fun homeHostActivatedMode(
    uiState: State<ActivationUiState>,
    mode: MutableState<HomeMode?>,
    showActivation: MutableState<Boolean>,
) {
    // Any other phase leaves both states untouched, so this only moves Home to Signer and never
    // back.
    if (uiState.value.phase == ActivationPhase.Activated) {
        mode.value = HomeMode.Signer
        showActivation.value = false
    }
}
