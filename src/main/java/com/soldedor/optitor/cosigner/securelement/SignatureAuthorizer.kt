package com.soldedor.optitor.cosigner.securelement

import java.security.Signature

/**
 * Per-session user-authorization gate for [Signature] operations.
 */
interface SignatureAuthorizer {
    /**
     * Authorize [signature] for use, with [reason] shown to the user.
     * Returns the ready-to-use [Signature] instance.
     */
    suspend fun authorize(signature: Signature, reason: String): Signature
}
