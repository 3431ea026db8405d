package com.soldedor.optitor.cosigner.transport

import kotlinx.coroutines.flow.Flow

/**
 * The Pump's view of the relay pipe: frames arrive on [incoming], frames
 * go out with [send], and [close] tears the pipe down.
 */
interface PumpTransport {
    fun close()

    /** Frames delivered by the relay. */
    fun incoming(): Flow<ByteArray>

    /**
     * Declared suspend, so the caller may be paused here and must call it from a coroutine.
     */
    suspend fun send(frameJson: ByteArray)
}
