package com.soldedor.optitor.cosigner.enroll

import com.soldedor.optitor.cosigner.attestation.IntegrityAssertionProvider
import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.WrappingKeyStore
import java.security.MessageDigest

/**
 * The activation-recheck core: mint a one-time nonce, bind it to the current approval and
 * wrapping public keys via [challengeDigest] (`H(nonce ‖ approvalSPKI ‖ wrappingSPKI)`), obtain
 * an integrity assertion over that digest, and submit it to `/devices/{id}/activation/attest`.
 *
 * [run] suspends across two network round-trips; callers invoke it off the main thread.
 */
object DeviceActivationRecheck {
    /** Domain-separation prefix. */
    const val DOMAIN = "optitor/device-activation/v1\n"

    /**
     * `sha256(DOMAIN ‖ nonce ‖ approvalSPKI… ‖ wrappingSPKI…)`. The three dynamic parts are the
     * SPKI **base64 strings** (ASCII) as they're sent over the wire, not decoded bytes.
     */
    fun challengeDigest(
        nonce: String,
        approvalSpkiB64: String,
        wrappingSpkiB64: String,
    ): ByteArray {
        // Parts are concatenated with no separators or lengths, so their order here is part of the
        // digest's meaning.
        val md = MessageDigest.getInstance("SHA-256")
        // The prefix keeps this digest distinct from other SHA-256 hashes over the same strings.
        md.update(DOMAIN.toByteArray(Charsets.UTF_8))
        md.update(nonce.toByteArray(Charsets.UTF_8))
        md.update(approvalSpkiB64.toByteArray(Charsets.UTF_8))
        md.update(wrappingSpkiB64.toByteArray(Charsets.UTF_8))
        return md.digest()
    }

    /**
     * Recheck this device's key against [deviceId]. Suspends to run the two control-plane calls on
     * [Dispatchers.IO]. Throws [EnrollException] on any control-plane error; key-store /
     * attestation failures propagate from the providers.
     */
    suspend fun run(
        deviceId: String,
        approverKeys: ApproverKeyStore,
        wrappingKeys: WrappingKeyStore,
        integrity: IntegrityAssertionProvider,
        client: DeviceActivationClient,
    ) {
        // Keys are read before the nonce is fetched, so a key-store failure throws before any
        // network call.
        val approvalSpki = approverKeys.approvalPublicKeySPKIBase64()
        val wrappingSpki = wrappingKeys.wrappingPublicKeySpkiBase64()

        val nonce = client.fetchNonce(deviceId)
        val clientDataHash = challengeDigest(nonce, approvalSpki, wrappingSpki)
        val attestation = integrity.assertion(clientDataHash)

        // Only the nonce goes with the assertion; the key strings bound into the digest are not
        // sent.
        client.submitAttestation(deviceId, nonce, attestation)
    }
}
