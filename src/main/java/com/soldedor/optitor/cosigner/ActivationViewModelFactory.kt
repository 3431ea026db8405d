/*
 * Builds ActivationViewModel with the real MPC session factory and gives it a reCheck callback
 * that runs the activation recheck against the server at baseUrl. The factory only holds
 * dependencies, and the view model decides when reCheck is invoked.
 */
package com.soldedor.optitor.cosigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.AndroidShareStore
import com.soldedor.optitor.cosigner.securelement.AndroidWrappingKeyStore
import com.soldedor.optitor.cosigner.securelement.BiometricKeyOpAuthorizer
import com.soldedor.optitor.cosigner.session.ActivationViewModel
import com.soldedor.optitor.cosigner.session.TransportConnector
import com.soldedor.optitor.cosigner.session.realMpcSessionFactory

/**
 * deviceId, approverKeyStore and baseUrl feed only the activation recheck, not
 * ActivationViewModel itself.
 */
class ActivationViewModelFactory(
    private val wrappingKeyStore: AndroidWrappingKeyStore,
    private val shareStore: AndroidShareStore,
    private val connector: TransportConnector,
    private val keyOpAuthorizer: BiometricKeyOpAuthorizer,
    private val deviceId: String,
    private val approverKeyStore: AndroidApproverKeyStore,
    private val baseUrl: String,
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and the cast is unchecked, so this factory must only be asked for
     * ActivationViewModel. A request for any other class fails where the caller uses the result.
     * wrappingKeyStore is shared by the view model and by the recheck.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ActivationViewModel(
            wrappingKeyStore = wrappingKeyStore,
            shareStore = shareStore,
            sessionFactory = realMpcSessionFactory,
            connector = connector,
            keyOpAuthorizer = keyOpAuthorizer,
            reCheck = {
                activationRecheck(deviceId, approverKeyStore, wrappingKeyStore, baseUrl)
            },
        ) as T
}
