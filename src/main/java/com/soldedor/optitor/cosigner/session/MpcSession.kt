package com.soldedor.optitor.cosigner.session

/**
 * Handle to one MPC protocol session, driven frame by frame by the
 * caller's transport.
 */
interface MpcSession {
    /** Next outbound frame from the session, or null. */
    fun nextOutbound(): ByteArray?
    fun deliver(frame: ByteArray)

    fun result(): ByteArray
    /**
     * May fail with lanvatia's checkpoint-not-supported error; see LanvatiaErrors.
     */
    fun checkpoint(): ByteArray
    fun close()
}

/**
 * The production wiring: sessions over the real gomobile binding.
 */
val realMpcSessionFactory: MpcSessionFactory = MpcSessionFactory { share, start ->
    LanvatiaMpcSession.start(share, start)
}
