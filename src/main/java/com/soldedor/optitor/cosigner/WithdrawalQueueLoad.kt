/*
 * Suspends until the view model's load call returns.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.approval.WithdrawalQueueViewModel

internal suspend fun loadWithdrawalQueue(vm: WithdrawalQueueViewModel) {
    vm.load()
}
