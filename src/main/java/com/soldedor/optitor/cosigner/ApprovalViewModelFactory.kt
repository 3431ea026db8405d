/*
 * Supplies an ApprovalViewModel bound to one transaction id. It passes the server address, device
 * identity, approver key store, authorizer, integrity provider and token store through unchanged.
 */
package com.soldedor.optitor.cosigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.soldedor.optitor.cosigner.approval.ApprovalViewModel
import com.soldedor.optitor.cosigner.attestation.StubIntegrityAssertionProvider
import com.soldedor.optitor.cosigner.auth.AccessTokenStore
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.BiometricSignatureAuthorizer

/**
 * Each factory serves exactly one txId, so a different transaction needs a new factory.
 */
class ApprovalViewModelFactory(
    private val txId: String,
    private val baseUrl: String,
    private val deviceId: String,
    private val approverKeyStore: AndroidApproverKeyStore,
    private val signatureAuthorizer: BiometricSignatureAuthorizer,
    private val integrityProvider: StubIntegrityAssertionProvider,
    private val tokenStore: AccessTokenStore,
) : ViewModelProvider.Factory {
    /**
     * modelClass is not consulted, so the unchecked cast only holds when ApprovalViewModel is
     * requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ApprovalViewModel(
            txId = txId,
            baseUrl = baseUrl,
            deviceId = deviceId,
            approverKeyStore = approverKeyStore,
            sigAuthorizer = signatureAuthorizer,
            integrityProvider = integrityProvider,
            accessTokenStore = tokenStore,
        ) as T
}
