package com.soldedor.optitor.cosigner.approval

import java.security.MessageDigest

/**
 * A pending approval as described by the server; its canonical form is what the device key signs over.
 */
data class ApprovalChallenge(
    val txId: String,
    val chainId: Long,
    val asset: String,
    val amountBaseUnits: String,
    val toAddress: String,
    val fromVault: String,
    val policyVersion: Long,
    val nonce: String,
    val expiresAt: String,
    val domain: String,
) {

    /**
     * Canonical JSON of all fields: members in lexicographic key order, no whitespace, [chainId] and
     * [policyVersion] as JSON numbers, everything else as escaped JSON strings. Encoded as UTF-8.
     */
    fun canonicalJcs(): ByteArray {
        // Keys are hand-sorted. A new field must go at its sorted place, and any change to order
        // or spacing changes the signed bytes and digest.
        val json =
            "{" +
                "\"amount_base_units\":${jsonString(amountBaseUnits)}," +
                "\"asset\":${jsonString(asset)}," +
                "\"chain_id\":$chainId," +
                "\"domain\":${jsonString(domain)}," +
                "\"expires_at\":${jsonString(expiresAt)}," +
                "\"from_vault\":${jsonString(fromVault)}," +
                "\"nonce\":${jsonString(nonce)}," +
                "\"policy_version\":$policyVersion," +
                "\"to_address\":${jsonString(toAddress)}," +
                "\"tx_id\":${jsonString(txId)}" +
                "}"
        return json.toByteArray(Charsets.UTF_8)
    }

    /**
     * `SHA-256(DIGEST_PREFIX || canonicalJcs())`.
     */
    fun digest(): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        // The 20-byte prefix must be hashed before the JSON. Swapping the two updates yields a
        // different digest.
        digest.update(DIGEST_PREFIX.toByteArray(Charsets.UTF_8))
        digest.update(canonicalJcs())
        return digest.digest()
    }

    companion object {
        /** Domain-separation prefix hashed before the canonical JSON. */
        const val DIGEST_PREFIX: String = "optitor/approval/v1\n"

        /** Quotes [v] as a JSON string literal, escaping quotes, backslashes and control characters. */
        fun jsonString(v: String): String {
            val sb = StringBuilder("\"")
            // This walks UTF-16 chars. Non-ASCII text, including surrogate pairs, passes through
            // unescaped and is UTF-8 encoded later.
            for (ch in v) {
                when (ch) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\b' -> sb.append("\\b")
                    '\u000C' -> sb.append("\\f")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    else -> if (ch.code < 0x20) sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
                }
            }
            sb.append("\"")
            return sb.toString()
        }
    }
}
