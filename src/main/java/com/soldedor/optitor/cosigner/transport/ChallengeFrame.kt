/*
 * Serializable frame whose type and nonce default to empty strings, so decoding accepts input that
 * lacks either field.
 */
package com.soldedor.optitor.cosigner.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class ChallengeFrame(
    val type: String = "",
    val nonce: String = "",
)
