package com.soldedor.optitor.cosigner.approval

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.SignatureAuthorizer
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives policy review + approval. An approval signs the review's verified digest
 * ([PolicyReview.verifiedSigningDigest]) with the approver key and submits the signature.
 */
class PolicyApprovalViewModel(
    private val client: PolicyApprovalClient,
    private val keyStore: ApproverKeyStore,
    private val authorizer: SignatureAuthorizer,
    private val onUnauthorized: suspend () -> Boolean = { false },
) : ViewModel() {

    private val _state = MutableStateFlow(PolicyUiState())
    val state: StateFlow<PolicyUiState> = _state.asStateFlow()

    /** Load policy reviews, dropping any whose document fails to parse. */
    fun load() {
        viewModelScope.launch { runLoad(retried = false) }
    }

    private suspend fun runLoad(retried: Boolean) {
        // copy keeps the current reviews visible while the reload runs.
        _state.value = _state.value.copy(phase = PolicyPhase.Loading)
        try {
            // runCatching keeps one unparseable document from failing the whole load; that review
            // is just left out of the list.
            val reviews = client.fetchPolicyReviews().filter { runCatching { it.parsedDocument() }.isSuccess }
            // A fresh state replaces both phase and list, so stale reviews never survive a
            // successful load.
            _state.value = PolicyUiState(phase = PolicyPhase.Loaded, reviews = reviews)
        } catch (e: ApprovalException) {
            // On a first 401, let the caller refresh authorization and retry once.
            if (!retried && e.statusCode == 401 && onUnauthorized()) { runLoad(retried = true); return }
            _state.value = _state.value.copy(phase = PolicyPhase.Failed(e.message))
        } catch (e: Exception) {
            _state.value = _state.value.copy(phase = PolicyPhase.Failed(e.message ?: "Couldn't load approvals."))
        }
    }

    /** Approve one review by signing its verified digest. */
    fun approve(review: PolicyReview) {
        viewModelScope.launch {
            _state.value = _state.value.copy(phase = PolicyPhase.Working(review.policyId))
            try {
                // If the digest or signing step throws, approvePolicy is never reached and the
                // review stays in the list.
                val digest = review.verifiedSigningDigest()
                val signature = keyStore.signChallenge(digest, authorizer)
                val sigB64 = Base64.getEncoder().encodeToString(signature)
                client.approvePolicy(review.policyId, sigB64)
                // Reads the list as it stands after the network call, not when approval started,
                // so only the approved review is removed.
                val remaining = _state.value.reviews.filterNot { it.policyId == review.policyId }
                _state.value = PolicyUiState(phase = PolicyPhase.Approved(review.policyId), reviews = remaining)
            } catch (e: PolicyReviewException) {
                _state.value = _state.value.copy(phase = PolicyPhase.Failed(e.error.message))
            } catch (e: Exception) {
                _state.value = _state.value.copy(phase = PolicyPhase.Failed(e.message ?: "Approval didn't complete."))
            }
        }
    }

    /** Dismiss a terminal notice (approved/failed) back to the review list. */
    fun acknowledge() {
        // Only the phase changes; the current review list is kept.
        _state.value = _state.value.copy(phase = PolicyPhase.Loaded)
    }
}
