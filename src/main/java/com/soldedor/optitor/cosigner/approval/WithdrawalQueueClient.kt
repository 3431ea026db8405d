package com.soldedor.optitor.cosigner.approval

/**
 * Port for the withdrawal queue, so the view model doesn't depend on a
 * concrete client.
 */
interface WithdrawalQueueClient {
    /** Fetches the pending withdrawal queue. Throws [ApprovalException] on failure. */
    @Throws(ApprovalException::class)
    suspend fun fetchQueue(): List<PendingWithdrawal>
}
