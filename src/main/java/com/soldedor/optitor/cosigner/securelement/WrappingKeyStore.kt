package com.soldedor.optitor.cosigner.securelement

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException

/**
 * Abstracts the wrapping-key facility.
 *
 *  1. `ensureKey()` — idempotent prep; creates the wrapping key if absent.
 *
 *  2. `unseal(envelope, aad, authorizer)` — decrypts an ECIES envelope
 *     sealed against [wrappingPublicKeySpkiBase64].
 */
interface WrappingKeyStore {
    /**
     * Idempotent prep. Mints the wrapping key if absent.
     * Safe to call repeatedly. Throws on any key store failure.
     */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class)
    fun ensureKey()

    /**
     * Returns the SPKI public key matching the wrapping private key,
     * base64-encoded.
     */
    fun wrappingPublicKeySpkiBase64(): String

    /**
     * Decrypt an ECIES envelope sealed against
     * [wrappingPublicKeySpkiBase64], bound to [aad]. Returns the raw
     * plaintext bytes. [authorizer] gates the key operation.
     */
    suspend fun unseal(env: Ecies.Envelope, aad: ByteArray, authorizer: KeyOpAuthorizer): ByteArray

    /**
     * This store has no key, yet ensureKey and the public-key query still return normally.
     */
    companion object {
        /** No-op variant: empty public key, refuses to unseal. */
        val NoOp: WrappingKeyStore = object : WrappingKeyStore {
            override fun ensureKey() {}
            override fun wrappingPublicKeySpkiBase64(): String = ""
            override suspend fun unseal(
                env: Ecies.Envelope,
                aad: ByteArray,
                authorizer: KeyOpAuthorizer,
            ): ByteArray {
                // Throwing instead of returning bytes means no caller can take an empty result for
                // decrypted plaintext.
                throw UnsupportedOperationException(
                    "WrappingKeyStore.NoOp cannot unseal; inject AndroidWrappingKeyStore",
                )
            }
        }
    }
}
