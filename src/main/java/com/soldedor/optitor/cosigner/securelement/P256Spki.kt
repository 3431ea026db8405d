package com.soldedor.optitor.cosigner.securelement

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

/**
 * DER SubjectPublicKeyInfo ↔ raw P-256 point conversion plus hex and
 * base64 helpers.
 *
 * Each P-256 `SubjectPublicKeyInfo` has the same 26-byte fixed prefix:
 *     30 59 30 13 06 07 2A 86 48 CE 3D 02 01 06 08 2A 86 48 CE 3D 03 01 07 03 42 00
 * followed by the 65-byte raw uncompressed point (`0x04 || X || Y`).
 */
object P256Spki {
    /** Standard 26-byte DER prefix for a P-256 SubjectPublicKeyInfo. */
    val PREFIX: ByteArray = hexToBytes("3059301306072a8648ce3d020106082a8648ce3d030107034200")

    /** Total SPKI length (prefix + 65-byte raw point). */
    const val SPKI_LEN: Int = 91

    /** Raw uncompressed P-256 point length (1-byte tag + 32-byte X + 32-byte Y). */
    const val RAW_POINT_LEN: Int = 65

    /**
     * Wrap a 65-byte raw P-256 uncompressed point into a 91-byte SPKI.
     * Refuses anything else (wrong length or non-`0x04` leading byte).
     */
    fun spkiFromRawPoint(rawPoint: ByteArray): ByteArray {
        require(rawPoint.size == RAW_POINT_LEN) { "raw point must be $RAW_POINT_LEN bytes, got ${rawPoint.size}" }
        require(rawPoint[0] == 0x04.toByte()) { "raw point must be uncompressed (0x04 prefix)" }
        // 26-byte prefix plus 65-byte point gives exactly SPKI_LEN (91) bytes.
        return PREFIX + rawPoint
    }

    /**
     * Strip the DER prefix off a 91-byte SPKI. Returns the inner 65-byte
     * raw point (`0x04 || X || Y`).
     */
    fun rawPointFromSpki(spki: ByteArray): ByteArray {
        require(spki.size == SPKI_LEN) { "SPKI must be $SPKI_LEN bytes, got ${spki.size}" }
        // All 26 header bytes must match, so a 91-byte blob with any other header is refused.
        require(spki.copyOfRange(0, PREFIX.size).contentEquals(PREFIX)) {
            "SPKI does not carry the P-256 uncompressed-point prefix"
        }
        // Returns a fresh copy; changing it does not alter the caller's SPKI.
        return spki.copyOfRange(PREFIX.size, spki.size)
    }

    /** Standard base64 encoding (RFC 4648 §4) of an SPKI. */
    fun spkiBase64(spki: ByteArray): String =
        Base64.getEncoder().encodeToString(spki)

    /** Party id of an SPKI: `hex(sha256(spki))`. */
    @Throws(NoSuchAlgorithmException::class)
    fun partyIdHex(spki: ByteArray): String {
        // A 32-byte digest becomes 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(spki)
        return bytesToHex(digest)
    }

    // ── Hex codec ────────────────────────────────────────────────────────

    fun bytesToHex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // The 0xFF mask stops sign extension: byte 0xAB is -85, and the mask makes the high
            // nibble 10 ('a').
            out.append(HEX[(b.toInt() and 0xFF) ushr 4])
            out.append(HEX[b.toInt() and 0x0F])
        }
        return out.toString()
    }

    fun hexToBytes(hex: String): ByteArray {
        // Checking for odd length first keeps hex[i + 1] inside the string; an empty string gives
        // an empty array.
        require(hex.length % 2 == 0) { "odd-length hex" }
        val out = ByteArray(hex.length / 2)
        for (i in 0 until hex.length step 2) {
            val hi = hexNibble(hex[i])
            val lo = hexNibble(hex[i + 1])
            // For example, 'a' and 'B' give (10 shl 4) or 11 = 0xAB.
            out[i / 2] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private fun hexNibble(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("bad hex char '$c'")
    }

    /**
     * hexToBytes must not use this table: PREFIX is initialized above and calls hexToBytes before
     * this line runs.
     */
    private val HEX = "0123456789abcdef".toCharArray()
}
