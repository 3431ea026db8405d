/*
 * Runs the approval sheet by publishing an ApprovalUiState through a StateFlow that each method
 * replaces or copies. load fetches the challenge for txId. approve and reject then sign the
 * challenge digest with the approver key, get an integrity assertion over the same digest and
 * submit both through the client. A challenge must be loaded first, since the decision methods
 * read it from the current state.
 */
package com.soldedor.optitor.cosigner.approval

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.soldedor.optitor.cosigner.attestation.IntegrityAssertionProvider
import com.soldedor.optitor.cosigner.auth.AccessTokenStore
import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.SignatureAuthorizer

import java.util.Base64

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the co-signer approval sheet: loads the challenge for a transaction, signs it when the user
 * approves or rejects, attaches an integrity assertion and submits the decision.
 */
class ApprovalViewModel internal constructor(
    private val txId: String,
    baseUrl: String,
    deviceId: String,
    private val approverKeyStore: ApproverKeyStore,
    private val sigAuthorizer: SignatureAuthorizer,
    private val integrityProvider: IntegrityAssertionProvider,
    /** Supplies the bearer token for the approvals API. */
    private val accessTokenStore: AccessTokenStore,
    approvalClient: ApprovalClient? = null,
) : ViewModel() {

    /**
     * The token lambda is passed rather than a token value, so the client can ask accessTokenStore
     * for a current token each time it calls it.
     */
    private val client: ApprovalClient = approvalClient ?: HttpApprovalClient(
        baseUrl,
        { accessTokenStore.accessToken() },
        deviceId,
        { null },
    )

    private val _state = MutableStateFlow(ApprovalUiState())
    val state: StateFlow<ApprovalUiState> = _state.asStateFlow()

    fun load() {
        // Builds a fresh state, dropping any earlier challenge and message, so a failed load
        // leaves challenge null.
        _state.value = ApprovalUiState(phase = ApprovalPhase.Loading)
        viewModelScope.launch {
            try {
                val challenge = client.fetchChallenge(txId)
                _state.value = ApprovalUiState(phase = ApprovalPhase.Ready, challenge = challenge)
            } catch (e: Exception) {
                _state.value = ApprovalUiState(
                    phase = ApprovalPhase.Failed,
                    message = e.message ?: "Couldn't load the approval",
                )
            }
        }
    }

    fun approve() = decide(reject = false)
    fun reject() = decide(reject = true)

    private fun decide(reject: Boolean) {
        // Does nothing while no challenge is held, for example during Loading or after a failed
        // load.
        val challenge = _state.value.challenge ?: return
        // copy keeps the challenge, so backToReady can return to Ready after a failed submit
        // without fetching again.
        _state.value = _state.value.copy(phase = ApprovalPhase.Submitting, message = null)
        viewModelScope.launch {
            try {
                val digest = challenge.digest()
                // The decision is passed to the authorizer as the reason for this signature.
                val reason = if (reject) "Reject withdrawal" else "Approve withdrawal"
                // The raw signature bytes are sent as standard Base64 text.
                val sigB64 = Base64.getEncoder().encodeToString(
                    approverKeyStore.signChallenge(digest, ReasonedAuthorizer(sigAuthorizer, reason)),
                )
                // The assertion covers the same digest that was signed, tying it to this
                // challenge.
                val assertion = integrityProvider.assertion(digest)
                if (reject) {
                    client.reject(txId, sigB64, assertion)
                    _state.value = _state.value.copy(phase = ApprovalPhase.Rejected)
                } else {
                    client.approve(txId, sigB64, assertion)
                    _state.value = _state.value.copy(phase = ApprovalPhase.Approved)
                }
            } catch (e: Exception) {
                val fallback = if (reject) "Couldn't reject" else "Couldn't approve"
                // The challenge is kept here too, so the user can retry after an error.
                _state.value = _state.value.copy(
                    phase = ApprovalPhase.Failed,
                    message = e.message ?: fallback,
                )
            }
        }
    }

    fun backToReady() {
        val ch = _state.value.challenge
        // With no challenge, as after a failed load, the only way back to Ready is a full reload.
        if (ch == null) { load() } else {
            _state.value = ApprovalUiState(phase = ApprovalPhase.Ready, challenge = ch)
        }
    }
}
