package com.soldedor.optitor.cosigner.securelement

/**
 * Encrypt/decrypt hop for the adopted MPC share.
 */
interface ShareStore {
    /** Wipes any persisted sealed state. */
    fun clearPersisted()

    /**
     * Seal [plaintext] and return the sealed blob.
     *
     * @throws ShareStoreError.BiometricInvalidated if biometric enrollment
     *   has invalidated the wrapping key.
     * @throws ShareStoreError.SealFailed on any other failure.
     */
    suspend fun seal(plaintext: ByteArray): ByteArray

    /**
     * Inverse of [seal]: returns the plaintext of [sealed]. Throws the same
     * [ShareStoreError] cases as [seal].
     */
    suspend fun unseal(sealed: ByteArray): ByteArray
}
