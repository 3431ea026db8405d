/*
 * Immutable record of a session-start message: session, key, integer epoch, sender and payload.
 */
package com.soldedor.optitor.cosigner.transport

data class SessionStartFrame(
    val sessionId: String,
    val keyId: String,
    val epoch: Int,
    val from: String,
    val payload: String,
)
