package com.soldedor.optitor.cosigner.session

/**
 * The descriptor of a signing session: the start-session JSON and whether a
 * share is needed for it.
 */
data class SessionDescriptor(
    val startSessionJson: ByteArray,
    val needsShare: Boolean,
)
