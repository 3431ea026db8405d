package com.soldedor.optitor.cosigner.session

import android.util.Log
import com.soldedor.optitor.cosigner.transport.PumpTransport
import com.soldedor.optitor.cosigner.transport.RelayFrameCodec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives an [MpcSession] over a wire [PumpTransport].
 *
 * One run loop does everything: decode/deliver inbound frames, pull outbound frames
 * and send them, and produce the result. The caller just calls [run] and gets the
 * session's final output.
 *
 * Inbound frames that fail to decode or that [MpcSession.deliver] rejects are dropped
 * and the loop CONTINUES; a bad frame never aborts the run.
 */
class SessionPump(
    private val session: MpcSession,
    private val codec: RelayFrameCodec = RelayFrameCodec(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Drive the session to completion and return the party's final [ByteArray] output.
     * Runs until the session has no more outbound frames, then returns its result.
     */
    suspend fun run(transport: PumpTransport): ByteArray = coroutineScope {
        // Inbound: deliver concurrently with the outbound loop, so inbound messages can
        // arrive before our own step is ready.
        //
        // A frame that fails to decode or is rejected by `deliver` is dropped and the
        // pump keeps running.
        val inbound = launch(io) {
            transport.incoming().collect { raw ->
                val decoded = try {
                    // A null result means the frame belongs to another session.
                    codec.decode(raw) ?: return@collect // not for this session: drop
                } catch (e: Exception) {
                    // Invalid inbound envelope. Drop only this message.
                    Log.w(TAG, "drop malformed inbound frame", e)
                    return@collect
                }
                // Drop only THIS frame; never abort.
                try {
                    session.deliver(decoded)
                } catch (e: Exception) {
                    Log.w(TAG, "deliver rejected a frame", e)
                }
            }
        }
        try {
            // Replay a pending outbound frame first; it is kept again if sending fails.
            takePending()?.let { pending ->
                try {
                    transport.send(pending)
                } catch (e: Throwable) {
                    // Put back so a later run retries the same encoded bytes instead of losing
                    // them.
                    setPending(pending)
                    throw e
                }
            }
            var outbound = withContext(io) { session.nextOutbound() }
            // A null from nextOutbound ends the outbound loop.
            while (outbound != null) {
                // Encode the frame for the relay.
                val encoded = codec.encode(outbound)
                // Keep the encoded frame pending until the send has completed.
                setPending(encoded)
                transport.send(encoded)
                // Cleared only after send returns, so a frame is dropped from pending only once it
                // was sent.
                clearPending()
                outbound = withContext(io) { session.nextOutbound() }
            }
            // Cancelling the inbound collector is what lets run return, because coroutineScope
            // waits for every child and the incoming flow may never finish.
            withContext(io) { session.result() }.also { inbound.cancel() }
        } catch (t: Throwable) {
            inbound.cancel()
            throw t
        }
    }

    private val stateLock = Any()
    private var pendingOutbound: ByteArray? = null

    private fun takePending(): ByteArray? = synchronized(stateLock) {
        // Taking also clears the slot, so a frame is replayed at most once per run unless sending
        // fails again.
        pendingOutbound.also { pendingOutbound = null }
    }

    private fun setPending(frame: ByteArray?) = synchronized(stateLock) {
        pendingOutbound = frame
    }

    private fun clearPending() = synchronized(stateLock) {
        pendingOutbound = null
    }

    companion object {
        private const val TAG = "SessionPump"
    }
}
