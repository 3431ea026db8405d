package com.soldedor.optitor.cosigner.approval

/** Client for the server's approval endpoints. */
interface ApprovalClient {

    /** Fetches the [ApprovalChallenge] for [txID] to display and sign. */
    @Throws(ApprovalException::class)
    suspend fun fetchChallenge(txID: String): ApprovalChallenge

    /**
     * Approves [txID] with the base64 [signatureB64] and the optional [integrityAssertion];
     * throws [ApprovalException] on failure.
     */
    @Throws(ApprovalException::class)
    suspend fun approve(txID: String, signatureB64: String, integrityAssertion: String?)

    /** Rejects [txID]; same arguments and error model as [approve]. */
    @Throws(ApprovalException::class)
    suspend fun reject(txID: String, signatureB64: String, integrityAssertion: String?)
}
