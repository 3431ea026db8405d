/*
 * Checks WithdrawalQueueViewModel.ordered on its own, using hand-built PendingWithdrawal items
 * that differ only in the two flags and the day.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.approval.PendingWithdrawal
import com.soldedor.optitor.cosigner.approval.WithdrawalQueueViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** The queue order: approvable first, then decided, then the rest; newest first within each. */
class WithdrawalQueueOrderTest {
    /**
     * day fills a two-digit day of the month, so a later day gives a later creation time and
     * string order matches time order.
     */
    private fun w(id: String, day: Int, can: Boolean = false, decided: Boolean = false) =
        PendingWithdrawal(id, createdAt = "2025-01-%02dT10:00:00Z".format(day), canApprove = can, decided = decided)

    @Test
    fun approvableThenDecidedThenTheRestNewestFirst() {
        val queue = listOf(
            w("other", 9), w("decidedOld", 1, decided = true), w("canOld", 2, can = true),
            w("decidedNew", 8, decided = true), w("canNew", 3, can = true), w("canAndDecided", 1, can = true, decided = true),
        )
        // canAndDecided is both decided and the oldest, yet it sorts with the approvable ones
        // after canOld, because canApprove outranks decided.
        assertEquals(
            listOf("canNew", "canOld", "canAndDecided", "decidedNew", "decidedOld", "other"),
            WithdrawalQueueViewModel.ordered(queue).map { it.id },
        )
    }
}
