/*
 * Serializable frame carrying a type tag, session id, sequence number, sender and payload.
 */
package com.soldedor.optitor.cosigner.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class AckFrame(
    val type: String,
    val sessionId: String,
    val seq: Long,
    val from: String,
    val payload: String,
)
