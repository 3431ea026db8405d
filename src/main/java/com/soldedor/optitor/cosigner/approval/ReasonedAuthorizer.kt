package com.soldedor.optitor.cosigner.approval

import com.soldedor.optitor.cosigner.securelement.SignatureAuthorizer
import java.security.Signature

/**
 * A [SignatureAuthorizer] decorator that fixes the audit [reason] a delegate
 * signs for; the reason passed by the caller is ignored.
 */
internal class ReasonedAuthorizer(
    private val inner: SignatureAuthorizer,
    private val reason: String
) : SignatureAuthorizer {
    /**
     * Passes this.reason, not the parameter, so every signature through this wrapper carries the
     * fixed audit reason.
     */
    override suspend fun authorize(signature: Signature, reason: String): Signature =
        inner.authorize(signature, this.reason)
}
