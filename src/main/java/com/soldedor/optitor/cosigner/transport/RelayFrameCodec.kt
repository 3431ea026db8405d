package com.soldedor.optitor.cosigner.transport

import java.io.IOException
import java.util.Base64
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Translates between the relay's JSON text frames and the ProtoEnvelope byte stream:
 *   encode(envelope bytes)  -> relay text frame bytes
 *   decode(relay bytes)     -> envelope bytes | null    (null if not type "mpc")
 *   frameType(relay bytes)  -> relay frame type string?
 * Plus the relay lifecycle frames:
 *   decodeSlotRestore(relay bytes) -> SlotRestoreFrame?
 *   decodeSessionStart(relay bytes) -> SessionStartFrame?
 *   encodeSlotRestoreAck(sessionId, from)
 *   encodeRefreshCompleteAck(sessionId, from)
 */
class RelayFrameCodec(private val json: Json = FrameJson) {

    /** MPC envelope bytes -> relay text frame bytes. An empty `to` is sent as an absent field. */
    fun encode(envelopeBytes: ByteArray): ByteArray {
        val env = ProtoEnvelope.parse(envelopeBytes)
        // ProtoEnvelope's broadcast flag is not sent; decode rebuilds it solely from whether `to`
        // is present.
        val frame = RelayFrame(
            type = WireConstants.FRAME_TYPE_MPC,
            sessionId = env.sessionId,
            seq = env.seq,
            from = env.from,
            to = env.to.ifEmpty { null },
            payload = Base64.getEncoder().encodeToString(env.msg),
        )
        return json.encodeToString(frame).toByteArray(Charsets.UTF_8)
    }

    /** Relay text frame bytes -> MPC envelope bytes, or null for non-"mpc" frame types. A frame without a
     * recipient is treated as a broadcast. */
    @Throws(IOException::class)
    fun decode(jsonFrameBytes: ByteArray): ByteArray? {
        // Malformed JSON, or a frame missing type, sessionId, seq, from or payload, throws here
        // instead of returning null.
        val frame = json.decodeFromString<RelayFrame>(String(jsonFrameBytes, Charsets.UTF_8))
        // Non-"mpc" frames return before the payload is base64-decoded, so their payload format
        // never matters.
        if (frame.type != WireConstants.FRAME_TYPE_MPC) return null
        // An absent `to` and an empty `to` both become a broadcast envelope.
        val to = frame.to ?: ""
        // A payload that is not valid base64 makes the decoder throw IllegalArgumentException.
        return ProtoEnvelope(
            sessionId = frame.sessionId,
            from = frame.from,
            to = to,
            broadcast = to.isEmpty(),
            seq = frame.seq,
            msg = Base64.getDecoder().decode(frame.payload),
        ).marshal()
    }

    /** The `type` discriminator of a relay frame (e.g. "session_start", "mpc"), or null when the bytes are not
     * a recognisable, type-bearing JSON object. */
    fun frameType(jsonFrameBytes: ByteArray): String? = runCatching {
        // Any decoding failure, including bytes that are not JSON, yields null rather than an
        // exception.
        json.decodeFromString<TypePeek>(String(jsonFrameBytes, Charsets.UTF_8)).type
    }.getOrNull()

    /**
     * Decode a `slot_restore` relay frame, or null when the bytes are not one. A missing keyId decodes as ""
     * and a missing epoch as 0.
     */
    fun decodeSlotRestore(jsonFrameBytes: ByteArray): SlotRestoreFrame? {
        // Unlike decode, parse failures return null, so a slot_restore frame lacking seq, from or
        // payload decodes as null.
        val frame = runCatching {
            json.decodeFromString<RelayFrame>(String(jsonFrameBytes, Charsets.UTF_8))
        }.getOrNull() ?: return null
        if (frame.type != WireConstants.FRAME_TYPE_SLOT_RESTORE) return null
        return SlotRestoreFrame(
            sessionId = frame.sessionId,
            from = frame.from,
            keyId = frame.keyId ?: "",
            epoch = frame.epoch ?: 0,
            payload = frame.payload,
        )
    }

    /**
     * Decode a `session_start` relay frame, or null when the bytes are not one. A missing keyId decodes as ""
     * and a missing epoch as 0.
     */
    fun decodeSessionStart(jsonFrameBytes: ByteArray): SessionStartFrame? {
        val frame = runCatching {
            json.decodeFromString<RelayFrame>(String(jsonFrameBytes, Charsets.UTF_8))
        }.getOrNull() ?: return null
        if (frame.type != WireConstants.FRAME_TYPE_SESSION_START) return null
        // Arguments are positional, so their order must follow the SessionStartFrame constructor.
        return SessionStartFrame(
            frame.sessionId,
            frame.keyId ?: "",
            frame.epoch ?: 0,
            frame.from,
            frame.payload,
        )
    }

    /**
     * Build the `slot_restore` acknowledgement frame with seq 0 and an empty payload, encoded with [AckJson].
     */
    fun encodeSlotRestoreAck(sessionId: String, from: String): ByteArray {
        // Acks always use AckJson and ignore the Json passed to this codec's constructor.
        val frame = AckFrame(WireConstants.FRAME_TYPE_SLOT_RESTORE, sessionId, 0L, from, "")
        return AckJson.encodeToString(frame).toByteArray(Charsets.UTF_8)
    }

    /**
     * Build the `refresh_complete` acknowledgement frame with seq 0 and an empty payload, encoded with [AckJson].
     */
    fun encodeRefreshCompleteAck(sessionId: String, from: String): ByteArray {
        val frame = AckFrame(WireConstants.FRAME_TYPE_REFRESH_COMPLETE, sessionId, 0L, from, "")
        return AckJson.encodeToString(frame).toByteArray(Charsets.UTF_8)
    }

    companion object {
        // Omits default-valued and null optional fields from relay frames.
        @OptIn(ExperimentalSerializationApi::class)
        val FrameJson = Json { encodeDefaults = false; ignoreUnknownKeys = true; explicitNulls = false }

        // Encodes default values of ack frames, but still omits nulls.
        @OptIn(ExperimentalSerializationApi::class)
        val AckJson = Json { encodeDefaults = true; ignoreUnknownKeys = true; explicitNulls = false }
    }
}
