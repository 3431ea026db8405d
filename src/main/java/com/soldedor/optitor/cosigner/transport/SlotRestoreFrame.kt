/*
 * Immutable record of a slot-restore message: session, key, integer epoch, sender and payload.
 */
package com.soldedor.optitor.cosigner.transport

data class SlotRestoreFrame(
    val sessionId: String,
    val keyId: String,
    val epoch: Int,
    val from: String,
    val payload: String,
)
