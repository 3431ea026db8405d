package com.soldedor.optitor.cosigner.session

import lanvatia.Lanvatia

/** Messages of lanvatia's sentinel errors. The gomobile bridge only
 *  carries an error's message, so errors are classified by matching
 *  that text. */
object LanvatiaErrors {
    /**
     * Read from the binding on every access; a null sentinel message becomes an empty string.
     */
    val sessionDone: String
        get() = Lanvatia.getErrSessionDone()
            .message ?: ""

    val sessionClosed: String
        get() = Lanvatia.getErrSessionClosed()
            .message ?: ""

    val checkpointNotSupported: String
        get() = Lanvatia.getErrCheckpointNotSupported().message ?: ""

    /**
     * Matches any message containing "checkpoint", in any case, not only the exact
     * checkpointNotSupported text.
     */
    fun isCheckpointNotSupported(e: Throwable): Boolean =
        e.message?.contains("checkpoint", ignoreCase = true) == true
}
