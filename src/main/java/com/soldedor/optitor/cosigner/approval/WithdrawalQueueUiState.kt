package com.soldedor.optitor.cosigner.approval

/** Immutable UI state for the withdrawal queue. */
data class WithdrawalQueueUiState(
    val phase: WithdrawalQueuePhase = WithdrawalQueuePhase.Loading,
    val items: List<PendingWithdrawal> = emptyList()
)
