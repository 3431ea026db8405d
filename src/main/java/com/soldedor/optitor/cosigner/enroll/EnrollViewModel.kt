package com.soldedor.optitor.cosigner.enroll

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.soldedor.optitor.cosigner.attestation.Attestor
import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.DeviceIdStore
import com.soldedor.optitor.cosigner.securelement.ShareStore
import com.soldedor.optitor.cosigner.securelement.ShareStoreError
import com.soldedor.optitor.cosigner.securelement.WrappingKeyStore
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the enrollment flow:
 *
 * `generate → fetch nonce + attest → seal FIRST → THEN clear → enroll`.
 *
 * The key share is sealed and its plaintext staging copy is **cleared only after `seal()` succeeds**,
 * and only **then** is enrollment registered. A failed enrollment leaves the share sealed and the
 * register step retriggerable.
 */
class EnrollViewModel(
    private val platform: String = "android",
    private val biometric: BiometricAvailability,
    private val approverKeyStore: ApproverKeyStore,
    private val wrappingKeyStore: WrappingKeyStore = WrappingKeyStore.NoOp,
    private val attestor: Attestor,
    private val shareStore: ShareStore,
    private val nonceProvider: NonceProvider,
    private val enrollClient: EnrollClient,
    private val shareProvider: () -> ByteArray = { placeholderShare() },
    private val deviceIdStore: DeviceIdStore = DeviceIdStore.NoOp,
) : ViewModel() {

    private val _state = MutableStateFlow(EnrollUiState())
    val state: StateFlow<EnrollUiState> = _state.asStateFlow()

    fun startEnrollment() {
        // Only a run already in Running is ignored. Any other phase, including Error and Enrolled,
        // starts a new run.
        if (_state.value.phase == EnrollPhase.Running) return
        viewModelScope.launch { runEnrollmentFlow() }
    }

    suspend fun runEnrollmentFlow() {
        // This check comes before the phase becomes Running, so an unavailable biometric never
        // resets the checklist. It only clears biometricReady.
        if (!biometric.isStrongBiometricEnrolled()) {
            _state.value = _state.value.copy(
                phase = EnrollPhase.BiometricUnavailable,
                checklist = _state.value.checklist.copy(biometricReady = false),
                message = "Enroll a strong biometric (fingerprint/face) with no passcode fallback.",
            )
            return
        }

        // A fresh ChecklistState drops flags left by an earlier failed run, so a retry starts with
        // only biometricReady set.
        _state.value = _state.value.copy(
            phase = EnrollPhase.Running,
            checklist = ChecklistState(biometricReady = true),
            message = null,
        )

        try {
            // Provision the wrapping key and read its public half so it can be bound at enrollment.
            wrappingKeyStore.ensureKey()
            val wrappingPublicKey = wrappingKeyStore.wrappingPublicKeySpkiBase64()

            // Generate the approver key with a fresh random challenge, independent of the nonce.
            approverKeyStore.generateApproverKey(attestationChallenge = randomChallenge())
            val approvalPublicKey = approverKeyStore.approvalPublicKeySPKIBase64()
            val partyId = approverKeyStore.partyIDHex()
            // The device id is published before attestation, so it stays visible even if a later
            // step fails.
            _state.value = _state.value.copy(
                partyIdHex = partyId,
                deviceIdShort = DeviceId.formatShort(partyId),
            )

            // Attest the decoded approval public key against the server nonce.
            val nonce = nonceProvider.fetchNonce(platform, approvalPublicKey)
            // The nonce request takes the Base64 text, but attestation takes the decoded bytes.
            // Malformed Base64 throws IllegalArgumentException, which ends in the generic Error
            // branch.
            val approvalPublicKeyBytes = Base64.getDecoder().decode(approvalPublicKey)
            val attestation = attestor.attest(approvalPublicKeyBytes, nonce)
            _state.value = _state.value.copy(checklist = _state.value.checklist.copy(keyAttested = true))

            // Seal the staged share...
            shareStore.seal(shareProvider())
            // ...then clear the plaintext staging copy.
            shareStore.clearPersisted()
            // This is reached only if both seal and clearPersisted returned. If seal throws, the
            // staging copy is never cleared.
            _state.value = _state.value.copy(checklist = _state.value.checklist.copy(shareSealed = true))

            // Only now register enrollment.
            val view = enrollClient.enroll(
                EnrollRequest(
                    platform = platform,
                    approvalPublicKey = approvalPublicKey,
                    attestation = attestation,
                    nonce = nonce,
                    wrappingPublicKey = wrappingPublicKey.takeUnless { it.isEmpty() },
                ),
            )
            // Persist the returned device id for later app starts.
            deviceIdStore.save(view.id)
            // The enrolled checkmark follows view.isActive, so phase can be Enrolled while that
            // flag is false.
            _state.value = _state.value.copy(
                phase = EnrollPhase.Enrolled,
                checklist = _state.value.checklist.copy(enrolled = view.isActive()),
                device = view,
            )
        } catch (e: ShareStoreError.BiometricInvalidated) {
            // This catch must stay ahead of the generic Exception catch, or invalidation would
            // show as a plain error.
            _state.value = _state.value.copy(
                phase = EnrollPhase.BiometricInvalidated,
                message = "Your biometric changed. Reset and re-enroll with your Recovery Kit.",
            )
        } catch (e: EnrollException) {
            // Share stays sealed; the register step is retriggerable.
            _state.value = _state.value.copy(phase = EnrollPhase.Error, message = e.message)
        } catch (e: Exception) {
            // Exceptions without a message fall back to fixed text.
            _state.value = _state.value.copy(phase = EnrollPhase.Error, message = e.message ?: "Enrollment failed.")
        }
    }

    companion object {
        /**
         * This yields 64 random bytes per call, so a retry seals a different share.
         */
        fun placeholderShare(): ByteArray = ByteArray(64).also { SecureRandom().nextBytes(it) }
        /**
         * This yields a 32-byte challenge, fresh on every run.
         */
        fun randomChallenge(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
    }
}
