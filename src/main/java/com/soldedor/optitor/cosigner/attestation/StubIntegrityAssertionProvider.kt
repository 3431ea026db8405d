package com.soldedor.optitor.cosigner.attestation

import java.security.MessageDigest
import java.util.Base64

/**
 * DEV/TEST ONLY. Deterministic stand-in for the integrity assertion.
 *
 * There is NO attestation authority here:
 * `assertion = Base64(SHA-256("stub-integrity/v1:" || challengeDigest))`.
 * This is NOT a hardware/integrity guarantee and is trivially forgeable.
 */
class StubIntegrityAssertionProvider : IntegrityAssertionProvider {
    /**
     * The same challengeDigest always yields the same assertion; no key, nonce or clock goes into
     * it.
     */
    override suspend fun assertion(challengeDigest: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(PREFIX.toByteArray(Charsets.UTF_8))
        md.update(challengeDigest)
        return Base64.getEncoder().encodeToString(md.digest())
    }

    companion object {
        /**
         * Changing this prefix changes every assertion this class produces.
         */
        private const val PREFIX = "stub-integrity/v1:"
    }
}
