/*
 * Builds the policy-approval view model from an HTTP client for baseUrl, the Android approver key
 * store and a biometric authorizer tied to the activity. The client reads the access token through
 * a lambda instead of a value captured once. On an unauthorized response, the callback clears the
 * token store and mints again, reporting through the shared mintError state.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.soldedor.optitor.cosigner.approval.HttpPolicyApprovalClient
import com.soldedor.optitor.cosigner.approval.PolicyApprovalViewModel
import com.soldedor.optitor.cosigner.auth.AccessTokenStore
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.BiometricSignatureAuthorizer

internal class PolicyApprovalsViewModelFactory(
    private val baseUrl: String,
    private val activity: MainActivity,
    private val tokenStore: AccessTokenStore,
    private val deviceId: String,
    private val mintError: MutableState<String?>,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never read and the cast is unchecked, so this factory fits only requests for
     * PolicyApprovalViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PolicyApprovalViewModel(
            client = HttpPolicyApprovalClient(baseUrl) { tokenStore.accessToken() },
            keyStore = AndroidApproverKeyStore(),
            authorizer = BiometricSignatureAuthorizer(activity),
            onUnauthorized = {
                // Drop the stored token and mint a fresh one.
                tokenStore.clear()
                mint(deviceId, activity, baseUrl, tokenStore, mintError)
            },
        ) as T
}
