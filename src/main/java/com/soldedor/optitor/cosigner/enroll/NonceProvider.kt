package com.soldedor.optitor.cosigner.enroll

/**
 * Obtains a server nonce for enrolling the given platform and approval public key.
 */
interface NonceProvider {
    /**
     * Returns only the nonce string; a non-2xx reply surfaces as an EnrollException instead.
     */
    suspend fun fetchNonce(platform: String, approvalPublicKey: String): String
}

/** Surfaces the server's `{"error":{"code","message"}}` as a typed exception. */
internal fun parseEnrollError(code: Int, text: String): EnrollException = try {
    val env = enrollJson.decodeFromString<ErrorEnvelope>(text)
    EnrollException(code, env.error.code, env.error.message.ifBlank { "request failed" })
} catch (_: Exception) {
    // Covers bodies that aren't the error envelope, such as plain text or an empty body, which
    // becomes "HTTP 500".
    EnrollException(code, "unknown", text.ifBlank { "HTTP $code" })
}
