package com.soldedor.optitor.cosigner.session

import lanvatia.Lanvatia
import lanvatia.Session

/** [MpcSession] over the real gomobile binding; every method forwards
 *  to the wrapped `lanvatia.Session`. */
class LanvatiaMpcSession private constructor(
    private val session: Session,
) : MpcSession {

    /**
     * A null from the binding is passed through unchanged.
     */
    override fun nextOutbound(): ByteArray? = session.nextOutbound()

    override fun deliver(frame: ByteArray) = session.deliver(frame)

    override fun result(): ByteArray = session.result()

    override fun checkpoint(): ByteArray = session.checkpoint()

    override fun close() = session.close()

    companion object {
        // The constructor is private, so this is the only way to wrap a Session; errors from
        // Lanvatia.newSession propagate to the caller.
        fun start(sealedShareInput: ByteArray, startSessionJson: ByteArray): MpcSession =
            LanvatiaMpcSession(
                Lanvatia.newSession(startSessionJson, sealedShareInput),
            )
    }
}
