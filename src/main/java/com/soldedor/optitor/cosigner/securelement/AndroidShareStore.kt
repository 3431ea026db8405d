/*
 * Seals a byte payload with an AES-256/GCM key held in the Android Keystore, writes the resulting
 * envelope to a file, and unseals envelopes back to plaintext. Both seal and unseal first call
 * ensureKey, which creates the key on first use by trying StrongBox and retrying without it. Each
 * cipher is initialised with the key and then handed to the CryptoAuthorizer, whose returned
 * cipher does the actual doFinal. A permanently invalidated key at init time is rethrown as
 * ShareStoreError.BiometricInvalidated. unseal never reads the file itself; callers pass the bytes
 * in, for example from readPersisted.
 */
package com.soldedor.optitor.cosigner.securelement

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Real [ShareStore] backed by the Android Keystore (StrongBox where available).
 *
 * A 256-bit AES/GCM wrapping key is generated inside the secure element
 * (`setIsStrongBoxBacked(true)`, TEE fallback). The key is **invalidated on new-biometric
 * enrollment**, so re-enrolling a fingerprint destroys it and [unseal] then fails. Seal/unseal run
 * under the **authentication-bound** [CryptoAuthorizer].
 *
 * Sealed blobs use the [SealEnvelope] wire format.
 */
class AndroidShareStore(
    private val filesDir: File,
    private val authorizer: CryptoAuthorizer,
    private val alias: String = DEFAULT_ALIAS,
    private val fileName: String = DEFAULT_FILE,
) : ShareStore {

    override suspend fun seal(plaintext: ByteArray): ByteArray {
        ensureKey()
        val cipher = Cipher.getInstance(TRANSFORM).apply {
            try {
                init(Cipher.ENCRYPT_MODE, secretKey())
            } catch (e: KeyPermanentlyInvalidatedException) {
                throw ShareStoreError.BiometricInvalidated(e)
            }
        }
        // doFinal runs on the cipher the authorizer returns, and the IV below is read from that
        // same object.
        val authorized = authorizer.authorize(cipher, "Seal your co-signer share")
        val ciphertext = authorized.doFinal(plaintext)
        // Encryption init passes no parameter spec, so the Keystore picks the IV; storing it in
        // the envelope is what lets unseal rebuild the GCMParameterSpec.
        val envelope = SealEnvelope.encode(authorized.iv, ciphertext)
        // Each seal overwrites any earlier file at filesDir/fileName.
        persist(envelope)
        return envelope
    }

    override suspend fun unseal(sealed: ByteArray): ByteArray {
        ensureKey()
        // The envelope is decoded before cipher init because the IV it carries is needed for the
        // GCM spec.
        val parsed = SealEnvelope.decode(sealed)
        val cipher = Cipher.getInstance(TRANSFORM).apply {
            try {
                init(
                    Cipher.DECRYPT_MODE,
                    secretKey(),
                    GCMParameterSpec(GCM_TAG_BITS, parsed.iv),
                )
            } catch (e: KeyPermanentlyInvalidatedException) {
                throw ShareStoreError.BiometricInvalidated(e)
            }
        }
        // A bad tag (e.g. envelope from a different key) surfaces here.
        return authorizer.authorize(cipher, "Unlock your co-signer share").doFinal(parsed.ciphertext)
    }

    /**
     * Returns null when no file exists, which keeps "nothing sealed" distinct from an empty file.
     */
    fun readPersisted(): ByteArray? = File(filesDir, fileName).takeIf { it.exists() }?.readBytes()

    override fun clearPersisted() {
        // The boolean from delete is ignored, so clearing when nothing is stored does nothing.
        File(filesDir, fileName).delete()
    }

    // ── internals ───────────────────────────────────────────────────────────────────────────────

    private fun persist(blob: ByteArray) {
        File(filesDir, fileName).writeBytes(blob)
    }

    private fun ensureKey() {
        // An existing alias is reused, so the StrongBox-or-TEE choice made at creation sticks for
        // the key's lifetime.
        if (androidKeyStore().containsAlias(alias)) return
        try {
            createKey(strongBox = true)
        } catch (e: StrongBoxUnavailableException) {
            Log.w(TAG, "StrongBox unavailable — TEE-backed wrapping key", e)
            createKey(strongBox = false)
        }
    }

    private fun createKey(strongBox: Boolean) {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setIsStrongBoxBacked(strongBox)
            .setUserAuthenticationRequired(true)
            // Timeout 0: a fresh strong-biometric authentication is needed for every operation.
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
            .setUnlockedDeviceRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec); generateKey() }
        Log.i(TAG, "wrapping key created (strongBox=$strongBox)")
    }

    private fun secretKey(): SecretKey {
        // The cast throws if the alias holds a non-secret entry; ensureKey has already run, so the
        // entry exists.
        val entry = androidKeyStore().getEntry(alias, null) as KeyStore.SecretKeyEntry
        return entry.secretKey
    }

    private fun androidKeyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    companion object {
        const val DEFAULT_ALIAS = "com.soldedor.optitor.cosigner.wrap"
        const val DEFAULT_FILE = "share.seal"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Tag length used for decryption; it must match the tag length the Keystore produced
         * during sealing.
         */
        private const val GCM_TAG_BITS = 128
        /**
         * Mode and padding here must match those allowed in createKey, or the Keystore rejects the
         * cipher init.
         */
        private const val TRANSFORM = "${KeyProperties.KEY_ALGORITHM_AES}/" +
            "${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"
        private const val TAG = "ShareStore"
    }
}
