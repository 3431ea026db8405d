package com.soldedor.optitor.cosigner.approval

/**
 * Network seam for the per-device policy co-sign flow.
 */
interface PolicyApprovalClient {
    /** Fetches the policies up for review. */
    @Throws(ApprovalException::class)
    suspend fun fetchPolicyReviews(): List<PolicyReview>

    /** Submits this device's co-sign signature for a policy. */
    @Throws(ApprovalException::class)
    suspend fun approvePolicy(policyId: String, signatureB64: String)
}
