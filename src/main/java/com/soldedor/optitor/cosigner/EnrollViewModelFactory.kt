/*
 * Builds an EnrollViewModel from dependencies held by the factory, with platform fixed to
 * "android". Apart from the wrapping-key store, every ViewModel from one factory gets the same
 * instances: the biometric check, key and share stores, attestor, nonce provider, client and
 * device-id store. create ignores modelClass, so each request yields an EnrollViewModel.
 */
package com.soldedor.optitor.cosigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.soldedor.optitor.cosigner.attestation.Attestor
import com.soldedor.optitor.cosigner.enroll.EnrollClient
import com.soldedor.optitor.cosigner.enroll.EnrollViewModel
import com.soldedor.optitor.cosigner.enroll.NonceProvider
import com.soldedor.optitor.cosigner.securelement.AndroidBiometricAvailability
import com.soldedor.optitor.cosigner.securelement.AndroidWrappingKeyStore
import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.FileDeviceIdStore
import com.soldedor.optitor.cosigner.securelement.ShareStore

/**
 * Wires [EnrollViewModel] with the concrete Android device dependencies and the enrollment client and nonce
 * provider. A fresh wrapping-key store is created for each ViewModel.
 */
internal class EnrollViewModelFactory(
    private val biometric: AndroidBiometricAvailability,
    private val approverKeyStore: ApproverKeyStore,
    private val attestor: Attestor,
    private val shareStore: ShareStore,
    private val nonceProvider: NonceProvider,
    private val enrollClient: EnrollClient,
    private val deviceIdStore: FileDeviceIdStore,
) : ViewModelProvider.Factory {
    /**
     * Erasure makes the cast to T unchecked, so create itself never fails. A request for any other
     * ViewModel class still gets an EnrollViewModel, and the mismatch surfaces as a
     * ClassCastException where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = EnrollViewModel(
        platform = "android",
        biometric = biometric, approverKeyStore = approverKeyStore,
        wrappingKeyStore = AndroidWrappingKeyStore(), attestor = attestor, shareStore = shareStore,
        nonceProvider = nonceProvider, enrollClient = enrollClient,
        deviceIdStore = deviceIdStore,
    ) as T
}
