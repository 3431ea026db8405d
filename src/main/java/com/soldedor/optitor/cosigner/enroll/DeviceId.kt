package com.soldedor.optitor.cosigner.enroll

/**
 * Short display label for a `party.ID` hex string. Octets are joined with [DOT]; longer IDs keep
 * the leading [LEAD_OCTETS] and trailing [TRAIL_OCTETS] octets with [ELLIPSIS] in between.
 */
object DeviceId {
    const val LEAD_OCTETS = 5
    const val TRAIL_OCTETS = 1
    const val DOT = "·"
    const val ELLIPSIS = "…"

    fun formatShort(partyIdHex: String): String {
        val lowered = partyIdHex.lowercase()
        // chunked(2) would leave a one-character last octet for odd lengths.
        require(lowered.length % 2 == 0) { "party.ID hex must be even length" }
        val octets = lowered.chunked(2)
        // For example, 12 hex chars (6 octets) show in full, and "0011223344556677" becomes
        // "00·11·22·33·44·…·77".
        if (octets.size <= LEAD_OCTETS + TRAIL_OCTETS) {
            return octets.joinToString(DOT)
        }
        return (octets.take(LEAD_OCTETS) + ELLIPSIS + octets.takeLast(TRAIL_OCTETS)).joinToString(DOT)
    }
}
