package com.soldedor.optitor.cosigner.transport

/**
 * Wire-protocol constants for binary framing.
 */
object WireConstants {

    // ── FollowerMessage tags ─────────────────────────────────────────
    const val TAG_SESSION_ID = 10 // 0x0A
    /**
     * Tag values are fixed by the binary wire format; changing one stops frames from matching what
     * the other side writes or reads.
     */
    const val TAG_FROM = 18 // 0x12
    const val TAG_TO = 26 // 0x1A
    const val TAG_BROADCAST = 32 // 0x20
    const val TAG_SEQ = 40 // 0x28
    const val TAG_MSG = 50 // 0x32

    // ── Transport-level frame markers ────────────────────────────────
    const val UNIT_SEPARATOR: Byte = 0x1F

    // ── Frame type identifiers ───────────────────────────────────────
    const val FRAME_TYPE_MPC = "mpc"
    /**
     * Frame type names are compared as exact strings with what the peer sends, so renaming one
     * changes the protocol.
     */
    const val FRAME_TYPE_SLOT_RESTORE = "slot_restore"
    const val FRAME_TYPE_SESSION_START = "session_start"
    const val FRAME_TYPE_REFRESH_COMPLETE = "refresh_complete"

    // ── HKDF info prefix for ECIES slot restore encryption ──────────
    const val ECIES_HKDF_PREFIX = "optitor-g5-slot-restore-v1"

    // ── Auth message types ───────────────────────────────────────────
    const val TYPE_CHALLENGE = "challenge"
    /**
     * Matched literally against incoming auth messages.
     */
    const val TYPE_AUTH = "auth"

    // ── Endpoints ────────────────────────────────────────────────────
    const val WS_PATH = "/api/v1/ws/cosigner"

    /** Maximum frame size — 1 MiB. */
    const val MAX_FRAME_BYTES: Long = 1_048_576L
}
