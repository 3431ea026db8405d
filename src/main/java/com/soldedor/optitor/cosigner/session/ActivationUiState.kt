package com.soldedor.optitor.cosigner.session

/** What the activation screen is showing. */
data class ActivationUiState(
    val phase: ActivationPhase = ActivationPhase.Idle,
    val sessionId: String? = null,
    val slotPartyId: String? = null,
    /** Fingerprint of the recovery key, if known. */
    val recoveryKeyFp: String? = null,
    val kitObjectKey: String? = null,
    /** Message to show alongside [phase], if any. */
    val message: String? = null,
)
