/*
 * Creates the signing view model, then points its readSealedShare hook at the persisted copy in
 * the same share store that the constructor receives. Construction and the hook therefore share
 * one store instance.
 */
package com.soldedor.optitor.cosigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.soldedor.optitor.cosigner.securelement.AndroidShareStore
import com.soldedor.optitor.cosigner.session.RelaySignDescriptorSource
import com.soldedor.optitor.cosigner.session.SigningViewModel
import com.soldedor.optitor.cosigner.session.TransportConnector
import com.soldedor.optitor.cosigner.session.realMpcSessionFactory

/** Wires the share store, the real MPC session factory, the connector and the descriptor source. */
internal class SigningViewModelFactory(
    private val shareStore: AndroidShareStore,
    private val connector: TransportConnector,
    private val descriptorSource: RelaySignDescriptorSource,
) : ViewModelProvider.Factory {
    /**
     * The hook is set inside also, before the cast, so callers never get the view model without
     * it. modelClass is not consulted.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SigningViewModel(
            shareStore,
            realMpcSessionFactory,
            connector,
            descriptorSource,
        ).also { vm -> vm.readSealedShare = { shareStore.readPersisted() } } as T
}
