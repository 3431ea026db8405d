package com.soldedor.optitor.cosigner.securelement

/**
 * Versioned framing for sealed blobs.
 *
 * Layout:
 * ```
 *   byte 0       : version (currently VERSION = 1)
 *   bytes 1..12  : 12-byte IV
 *   bytes 13..   : ciphertext
 * ```
 */
object SealEnvelope {
    /** Current version byte. */
    const val VERSION: Byte = 0x01

    /** Fixed IV length (12 bytes). */
    const val IV_LEN: Int = 12

    data class Parsed(val iv: ByteArray, val ciphertext: ByteArray)

    /** Pack `(iv, ciphertext)` into a versioned envelope. */
    fun encode(iv: ByteArray, ciphertext: ByteArray): ByteArray {
        require(iv.size == IV_LEN) { "iv must be $IV_LEN bytes, got ${iv.size}" }
        /**
         * For example, a 32-byte ciphertext gives 1 + 12 + 32 = 45 bytes.
         */
        val blob = ByteArray(1 + iv.size + ciphertext.size)
        blob[0] = VERSION
        System.arraycopy(iv, 0, blob, 1, iv.size)
        System.arraycopy(ciphertext, 0, blob, 1 + iv.size, ciphertext.size)
        return blob
    }

    /** Parse a versioned envelope. Throws [IllegalArgumentException] on any
     *  framing problem. */
    fun decode(blob: ByteArray): Parsed {
        // Strictly greater requires at least one ciphertext byte, so the shortest accepted blob is
        // 14 bytes.
        require(blob.size > 1 + IV_LEN) { "sealed blob too short: ${blob.size}" }
        // The version is checked before slicing, so an unknown layout is never split as IV plus
        // body.
        require(blob[0] == VERSION) { "unsupported seal version 0x%02x".format(blob[0]) }
        val iv = blob.copyOfRange(1, 1 + IV_LEN)
        val body = blob.copyOfRange(1 + IV_LEN, blob.size)
        return Parsed(iv, body)
    }
}
