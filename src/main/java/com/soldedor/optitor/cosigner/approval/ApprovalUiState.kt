package com.soldedor.optitor.cosigner.approval

/** UI state for the co-signer approval sheet. */
data class ApprovalUiState(
    val phase: ApprovalPhase = ApprovalPhase.Loading,
    val challenge: ApprovalChallenge? = null,
    val message: String? = null,
)
