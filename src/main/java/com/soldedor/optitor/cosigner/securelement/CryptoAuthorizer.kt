package com.soldedor.optitor.cosigner.securelement

import javax.crypto.Cipher

/**
 * Generic per-use gate: prove presence, returning [cipher] once it is authorized for use.
 */
interface CryptoAuthorizer {
    /**
     * Callers should use the returned Cipher for the operation that follows.
     */
    suspend fun authorize(cipher: Cipher, reason: String): Cipher
}
