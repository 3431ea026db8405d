package com.soldedor.optitor.cosigner.securelement

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64

/** Android [WrappingKeyStore] backed by an Android Keystore EC **key-agreement**
 *  key. The envelope is opened by [Ecies] with the Keystore private key after
 *  the user has been authorized through a [KeyOpAuthorizer]:
 *
 *   - EC **P-256** key (`secp256r1`); StrongBox if present, TEE fallback.
 *   - `PURPOSE_AGREE_KEY`.
 *   - `setUserAuthenticationRequired(true)` + parameters(authWindow,
 *     `AUTH_BIOMETRIC_STRONG`): class-3 biometric only, no device credential.
 *   - `setIsStrongBoxBacked(strongBox)`: try StrongBox, fall back to TEE.
 *   - `setUnlockedDeviceRequired(true)`.
 *   - `setInvalidatedByBiometricEnrollment(true)`: enrolling a new biometric
 *     permanently invalidates the key, reported as
 *     [ShareStoreError.BiometricInvalidated].
 */
class AndroidWrappingKeyStore(
    private val alias: String = DEFAULT_ALIAS,
    /** Seconds the key stays usable after one biometric auth. */
    private val authWindowSeconds: Int = DEFAULT_AUTH_WINDOW_SECONDS,
) : WrappingKeyStore {

    override fun ensureKey() {
        val ks = androidKeyStore()
        // Any existing entry under the alias is reused as it is. Its parameters and backing are
        // not rechecked.
        if (ks.containsAlias(alias)) return
        try {
            createKey(strongBox = true) // prefer StrongBox
        } catch (e: StrongBoxUnavailableException) {
            // Only a missing StrongBox triggers the TEE retry. Any other generation failure
            // propagates.
            Log.w(TAG, "StrongBox unavailable — TEE-backed wrapping key", e)
            createKey(strongBox = false)
        }
    }

    /**
     * Fails if ensureKey() has not created the key. The check below relies on the P-256 curve
     * chosen in createKey.
     */
    override fun wrappingPublicKeySpkiBase64(): String {
        val cert = androidKeyStore().getCertificate(alias)
            ?: error("wrapping key '$alias' not found; call ensureKey()")
        val spki = cert.publicKey.encoded
        // An uncompressed P-256 SubjectPublicKeyInfo is 91 bytes.
        check(spki.size == P256Spki.SPKI_LEN) { "unexpected wrapping SPKI length ${spki.size}, expected ${P256Spki.SPKI_LEN}" }
        return Base64.getEncoder().encodeToString(spki)
    }

    override suspend fun unseal(
        env: Ecies.Envelope,
        aad: ByteArray,
        authorizer: KeyOpAuthorizer,
    ): ByteArray {
        // Loaded before the prompt, so a missing key fails without asking the user for a
        // biometric.
        val entry = androidKeyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("wrapping key '$alias' not found; call ensureKey()")
        // The key requires user authentication, so prompt before using it.
        authorizer.authorize("Unlock your co-signer activation")
        // A BiometricAuthError from authorize is thrown before this try and passes through
        // unmapped.
        try {
            return Ecies.open(entry.privateKey, env, aad)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Biometric re-enrolled ⇒ key gone, re-activation required.
            throw ShareStoreError.BiometricInvalidated(e)
        }
    }

    private fun createKey(strongBox: Boolean) {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            // Key-agreement purpose only.
            KeyProperties.PURPOSE_AGREE_KEY,
        )
            .setAlgorithmParameterSpec(
                java.security.spec.ECGenParameterSpec("secp256r1"),
            )
            .setIsStrongBoxBacked(strongBox)
            .setUserAuthenticationRequired(true)
            // Class-3 biometric only, no device credential.
            .setUserAuthenticationParameters(
                authWindowSeconds,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
            .setUnlockedDeviceRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // Key generation, and so any StrongBoxUnavailableException, happens at generateKeyPair,
        // not at build().
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        kpg.initialize(builder.build())
        kpg.generateKeyPair()
        Log.i(TAG, "wrapping (agreement) key created (strongBox=$strongBox)")
    }

    /**
     * A new instance is created on each call, and load(null) is required before any lookup.
     */
    private fun androidKeyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    companion object {
        /** Default Android Keystore alias. */
        const val DEFAULT_ALIAS = "com.soldedor.optitor.cosigner.wrapping"
        /** Default authorization window (seconds). */
        const val DEFAULT_AUTH_WINDOW_SECONDS = 30
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TAG = "WrappingKeyStore"
    }
}
