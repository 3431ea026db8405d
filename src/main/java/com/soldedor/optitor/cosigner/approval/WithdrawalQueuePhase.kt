package com.soldedor.optitor.cosigner.approval

/** The load phase of the withdrawal queue. */
sealed interface WithdrawalQueuePhase {
    /** The queue is being loaded. */
    data object Loading : WithdrawalQueuePhase

    /** The queue is loaded and on screen. */
    data object Loaded : WithdrawalQueuePhase

    /** The queue could not be loaded. */
    data class Failed(val message: String) : WithdrawalQueuePhase
}
