package com.soldedor.optitor.cosigner.session

import com.soldedor.optitor.cosigner.push.WakePayload
import com.soldedor.optitor.cosigner.transport.PumpTransport
import com.soldedor.optitor.cosigner.transport.RelayFrameCodec
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/**
 * Opens a relay transport and waits, within [timeoutMs], for the first
 * session-start frame that carries a version-1 SignSessionStartPayload with a
 * non-empty start-session descriptor. The opened transport is kept so it can
 * be reused as the session transport.
 */
class RelaySignDescriptorSource(
    private val connect: suspend () -> PumpTransport,
    private val codec: RelayFrameCodec = RelayFrameCodec(),
    private val timeoutMs: Long = 30_000,
) : SessionDescriptorSource {

    /** The transport used to receive the descriptor, held for reuse as the session transport. */
    @Volatile
    private var held: PumpTransport? = null

    /** Takes the held transport (if any); null after the first take. */
    fun takeTransport(): PumpTransport? {
        val transport = held
        held = null
        return transport
    }

    override suspend fun fetch(payload: WakePayload): SessionDescriptor {
        val transport = connect()
        // Held before waiting, so the transport stays retrievable through takeTransport even when
        // the timeout below throws.
        held = transport
        // Throws TimeoutCancellationException if no qualifying frame arrives within timeoutMs;
        // first throws if the stream ends before one.
        val startSessionJson = withTimeout(timeoutMs) {
            transport.incoming()
                .mapNotNull { bytes ->
                    val frame = codec.decodeSessionStart(bytes) ?: return@mapNotNull null
                    // Frames whose payload is not valid Base64 or JSON are skipped, and the wait
                    // continues.
                    val decoded = runCatching {
                        SignJson.decodeFromString(
                            SignSessionStartPayload.serializer(),
                            Base64.getDecoder().decode(frame.payload).toString(Charsets.UTF_8),
                        )
                    }.getOrNull() ?: return@mapNotNull null
                    // Other versions and empty descriptors are skipped too.
                    if (decoded.v != 1 || decoded.sign_start_session_json.isEmpty()) return@mapNotNull null
                    val rawSession = Base64.getDecoder().decode(decoded.sign_start_session_json)
                    if (rawSession.isEmpty()) null else rawSession
                }
                .first()
        }
        return SessionDescriptor(
            startSessionJson = startSessionJson,
            needsShare = true,
        )
    }

    private companion object {
        /**
         * Unknown keys are ignored, so extra payload fields do not cause a frame to be skipped.
         */
        val SignJson = Json { ignoreUnknownKeys = true }
    }
}
