/*
 * Immutable signing snapshot that starts Idle with session, transaction and message null.
 */
package com.soldedor.optitor.cosigner.session

data class SigningUiState(
    val phase: SigningPhase = SigningPhase.Idle,
    val sessionId: String? = null,
    val txId: String? = null,
    val message: String? = null,
)
