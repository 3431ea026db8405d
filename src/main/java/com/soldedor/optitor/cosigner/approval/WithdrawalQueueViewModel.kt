package com.soldedor.optitor.cosigner.approval

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Withdrawal queue for the current cosigner.
 *
 * Loads the queue through [WithdrawalQueueClient] and exposes the result,
 * ordered so approvable items come first, then already-decided ones, then the
 * rest.
 */
class WithdrawalQueueViewModel(
    private val client: WithdrawalQueueClient,
    /**
     * Invoked on a 401, returning `true` if the request should be retried once.
     * Defaults to returning `false`.
     */
    private val onUnauthorized: suspend () -> Boolean = { false }
) : ViewModel() {

    private val _state = MutableStateFlow(WithdrawalQueueUiState())
    val state: StateFlow<WithdrawalQueueUiState> = _state.asStateFlow()

    /** Loads the queue. */
    fun load() {
        viewModelScope.launch { runLoad(retried = false) }
    }

    private suspend fun runLoad(retried: Boolean) {
        // Copying keeps the previous items on screen while the reload runs.
        _state.value = _state.value.copy(phase = WithdrawalQueuePhase.Loading)
        try {
            _state.value = WithdrawalQueueUiState(
                phase = WithdrawalQueuePhase.Loaded,
                items = ordered(client.fetchQueue())
            )
        } catch (e: ApprovalException) {
            // The retried flag allows only one retry; a second 401, or false from onUnauthorized,
            // ends in Failed.
            if (!retried && e.statusCode == 401 && onUnauthorized()) {
                runLoad(retried = true)
                return
            }
            _state.value = _state.value.copy(
                phase = WithdrawalQueuePhase.Failed(e.message)
            )
        } catch (e: Exception) {
            // Any other exception also ends in Failed, with fixed text when the message is null.
            _state.value = _state.value.copy(
                phase = WithdrawalQueuePhase.Failed(e.message ?: "Couldn't load withdrawals.")
            )
        }
    }

    companion object {
        /**
         * Orders the queue by rank (approvable, then decided, then the rest),
         * newest first within each rank.
         */
        fun ordered(items: List<PendingWithdrawal>): List<PendingWithdrawal> =
            items.sortedWith(compareBy<PendingWithdrawal> { rank(it) }.thenByDescending { it.createdAt })

        /**
         * canApprove is checked first, so an item both approvable and decided ranks 0.
         */
        private fun rank(w: PendingWithdrawal): Int = when {
            w.canApprove -> 0          // can be approved
            w.decided -> 1             // already decided
            else -> 2                  // everything else
        }
    }
}
