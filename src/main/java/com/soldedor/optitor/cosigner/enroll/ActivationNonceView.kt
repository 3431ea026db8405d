package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/**
 * Private to this file; kotlinx.serialization reads the "nonce" JSON key by property name.
 */
@Serializable
private data class ActivationNonceView(val nonce: String)
