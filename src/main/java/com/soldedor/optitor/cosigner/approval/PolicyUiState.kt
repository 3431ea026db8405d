package com.soldedor.optitor.cosigner.approval

/**
 * Immutable UI state for the policy reviews: the current load phase and the
 * reviews to render.
 */
data class PolicyUiState(
    val phase: PolicyPhase = PolicyPhase.Loading,
    val reviews: List<PolicyReview> = emptyList()
)
