/*
 * Describes one relay JSON text frame, used for MPC traffic and for session lifecycle frames.
 */
package com.soldedor.optitor.cosigner.transport

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so frames that lack them still decode.
 */
@Serializable
internal data class RelayFrame(
        val type: String,
        val sessionId: String,
        val keyId: String? = null,
        val epoch: Int? = null,
        val round: Int? = null,
        val seq: Long,
        val from: String,
        val to: String? = null,
        val payload: String,
)
