/*
 * Enrollment payload with platform, approval key, attestation and nonce; wrapping key and push
 * token default to null, so callers may leave them out.
 */
package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

@Serializable
data class EnrollRequest(
    val platform: String,
    val approvalPublicKey: String,
    val attestation: String,
    val nonce: String,
    val wrappingPublicKey: String? = null,
    val pushToken: String? = null,
)
