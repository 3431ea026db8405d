package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization reads the "nonce" JSON key by property name.
 */
@Serializable
internal data class ActivationNonceView(val nonce: String)
