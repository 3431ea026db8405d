package com.soldedor.optitor.cosigner.attestation

/**
 * Source of Play Integrity assertions bound to a challenge digest.
 */
interface IntegrityAssertionProvider {
    /** @param challengeDigest digest integrity is bound to. */
    suspend fun assertion(challengeDigest: ByteArray): String
}
