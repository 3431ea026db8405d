package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/**
 * Activation attestation request: the activation nonce together with the
 * attestation produced for it.
 */
@Serializable
internal data class ActivationAttestReq(
    val nonce: String,
    val attestation: String,
)
