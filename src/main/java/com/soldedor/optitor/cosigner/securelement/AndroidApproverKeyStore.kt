package com.soldedor.optitor.cosigner.securelement

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec

/**
 * Real [ApproverKeyStore] backed by the Android Keystore (StrongBox where available).
 *
 * The approval key is an **ECDSA P-256 keypair generated inside the secure element** with key
 * attestation. [signChallenge] uses `NONEwithECDSA` over the supplied digest, so the Keystore
 * signs that digest directly with no double-hash.
 *
 * Every signing op runs under the **authentication-bound** [SignatureAuthorizer]: the key requires
 * strong-biometric authentication for every operation. A signature is minted only after that auth
 * completes.
 *
 * Generation enables **key attestation** by supplying an attestation challenge; the resulting chain
 * is available from [keyAttestationCertificateChain].
 */
class AndroidApproverKeyStore(
    private val alias: String = DEFAULT_ALIAS,
) : ApproverKeyStore {

    override fun generateApproverKey(attestationChallenge: ByteArray) {
        // An existing key is kept as is, so a later call's attestation challenge and StrongBox
        // choice are ignored.
        if (keyExists()) return
        try {
            createKey(strongBox = true, attestationChallenge)
        } catch (e: StrongBoxUnavailableException) {
            // Only a missing StrongBox triggers the TEE retry; any other generation failure
            // propagates to the caller.
            Log.w(TAG, "StrongBox unavailable — falling back to TEE-backed approver key", e)
            createKey(strongBox = false, attestationChallenge)
        }
    }

    /**
     * Both public identifiers come from the same 91-byte SPKI, so they always describe the same
     * key.
     */
    override fun approvalPublicKeySPKIBase64(): String =
        P256Spki.spkiBase64(spkiDer())

    override fun partyIDHex(): String =
        P256Spki.partyIdHex(spkiDer())

    override suspend fun signChallenge(
        digest: ByteArray,
        authorize: SignatureAuthorizer,
    ): ByteArray {
        // A missing alias and a non-private-key entry both become null here and are reported as a
        // key that was never generated.
        val entry = androidKeyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("approver key '$alias' not found; call generateApproverKey()")
        val signature = Signature.getInstance("NONEwithECDSA").apply {
            initSign(entry.privateKey)
        }
        // Update and sign the instance returned by authorize, not the original, because the key
        // needs a fresh strong-biometric authentication for each operation.
        val bound = authorize.authorize(signature, "Approve withdrawal")
        bound.update(digest) // NONE = sign directly, no double-hash
        return bound.sign() // ASN.1 DER ECDSA
    }

    override suspend fun signAuthNonce(
        nonce: ByteArray,
        authorize: SignatureAuthorizer,
    ): ByteArray {
        val entry = androidKeyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("approver key '$alias' not found; call generateApproverKey()")
        val signature = Signature.getInstance("NONEwithECDSA").apply {
            initSign(entry.privateKey)
        }
        // Authentication-bound like signChallenge; the key signs the nonce directly (no double-hash).
        val bound = authorize.authorize(signature, "Approve co-signer session")
        bound.update(nonce)
        return bound.sign()
    }

    /** The attestation chain for [alias]. */
    fun keyAttestationCertificateChain(): List<Certificate> =
        androidKeyStore().getCertificateChain(alias)?.toList()
            ?: error("no key-attestation chain for '$alias' (key not generated?)")

    // ── internals ───────────────────────────────────────────────────────────────────────────────

    private fun spkiDer(): ByteArray {
        // Reading the certificate, unlike signing, needs no user authentication.
        val cert = androidKeyStore().getCertificate(alias)
            ?: error("approver key '$alias' not found; call generateApproverKey()")
        val der = cert.publicKey.encoded // X.509 SubjectPublicKeyInfo for an EC key
        // An uncompressed P-256 SPKI is exactly 91 bytes.
        check(der.size == P256Spki.SPKI_LEN) { "unexpected SPKI length ${der.size}, expected ${P256Spki.SPKI_LEN}" }
        return der
    }

    private fun keyExists(): Boolean = androidKeyStore().containsAlias(alias)

    /**
     * The AndroidKeyStore provider must be loaded with a null parameter before use; each call gets
     * a fresh instance.
     */
    private fun androidKeyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun createKey(strongBox: Boolean, attestationChallenge: ByteArray) {
        // DIGEST_NONE must be declared for NONEwithECDSA signing to be allowed. An empty challenge
        // falls back to DEFAULT_CHALLENGE, so attestation is always requested.
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
            .setIsStrongBoxBacked(strongBox)
            .setUserAuthenticationRequired(true)
            // Timeout 0: a fresh strong-biometric authentication is needed for every operation.
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
            .setUnlockedDeviceRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .setAttestationChallenge(
                if (attestationChallenge.isEmpty()) DEFAULT_CHALLENGE else attestationChallenge,
            )
        // The generated pair is not kept here; it persists in the Keystore under alias and is read
        // back by alias.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            .apply { initialize(builder.build()); generateKeyPair() }
        Log.i(TAG, "approver key created (strongBox=$strongBox, api=${Build.VERSION.SDK_INT})")
    }

    companion object {
        const val DEFAULT_ALIAS = "com.soldedor.optitor.cosigner.approver"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private val DEFAULT_CHALLENGE = "optitor/approver/v1".toByteArray(Charsets.UTF_8)
        private const val TAG = "ApproverKeyStore"
    }
}
