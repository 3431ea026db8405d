package com.soldedor.optitor.cosigner.transport

import java.io.ByteArrayOutputStream

/**
 * The relay's `Envelope` protobuf message, hand-codec.
 *
 * Fields (these field numbers are the wire contract and must not change):
 *   1 string sessionId, 2 string from, 3 string to, 4 bool broadcast,
 *   5 uint64 seq, 6 bytes msg.
 *
 * Absence == the zero value, so defaults are omitted on encode.  Only the
 * VARINT and length-delimited wire types are handled; a message containing
 * any other wire type is rejected.
 */
data class ProtoEnvelope(
    val sessionId: String,
    val from: String,
    val to: String,
    val broadcast: Boolean,
    val seq: Long,
    val msg: ByteArray,
) {
    fun marshal(): ByteArray {
        val out = ByteArrayOutputStream()
        // Each tag is written as a single byte, which holds only while field numbers stay below
        // 16; field 1 length-delimited gives (1 shl 3) or 2 = 10.
        if (sessionId.isNotEmpty()) writeLen(out, 1 shl 3 or 2, sessionId.toByteArray())
        if (from.isNotEmpty()) writeLen(out, 2 shl 3 or 2, from.toByteArray())
        if (to.isNotEmpty()) writeLen(out, 3 shl 3 or 2, to.toByteArray())
        // Only true is written, as varint 1; false is the zero value and is omitted.
        if (broadcast) {
            out.write(4 shl 3 or 0)
            writeVarint(out, 1L)
        }
        // A negative seq still ends because the shift is unsigned, and it always takes ten bytes
        // on the wire.
        if (seq != 0L) {
            out.write(5 shl 3 or 0)
            writeVarint(out, seq)
        }
        if (msg.isNotEmpty()) writeLen(out, 6 shl 3 or 2, msg)
        return out.toByteArray()
    }

    /**
     * Overridden because the data-class default would compare msg by array identity rather than
     * content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProtoEnvelope) return false
        return sessionId == other.sessionId && from == other.from &&
            to == other.to && broadcast == other.broadcast &&
            seq == other.seq && msg.contentEquals(other.msg)
    }

    override fun hashCode(): Int {
        var r = sessionId.hashCode()
        r = 31 * r + from.hashCode()
        r = 31 * r + to.hashCode()
        r = 31 * r + broadcast.hashCode()
        r = 31 * r + seq.hashCode()
        r = 31 * r + msg.contentHashCode()
        return r
    }

    companion object {
        /**
         * Empty input yields every default; a field repeated on the wire keeps its last value.
         */
        fun parse(bytes: ByteArray): ProtoEnvelope {
            var sessionId = ""
            var from = ""
            var to = ""
            var broadcast = false
            var seq = 0L
            var msg = ByteArray(0)

            var i = 0
            while (i < bytes.size) {
                val (tagRaw, tagEnd) = readVarint(bytes, i)
                i = tagEnd
                val field = (tagRaw ushr 3).toInt()
                val wire = (tagRaw and 0x7L).toInt()
                when (wire) {
                    0 -> {
                        val (v, nx) = readVarint(bytes, i)
                        i = nx
                        when (field) {
                            // Any nonzero varint reads as true.
                            4 -> broadcast = v != 0L
                            5 -> seq = v
                            else -> Unit // unknown varint field — skip
                        }
                    }
                    2 -> {
                        val (len, nx) = readVarint(bytes, i)
                        i = nx
                        // len comes from the wire; `i + len` on a large
                        // value can overflow Int and slip past a naive check,
                        // so bound it as Long first.
                        if (len < 0 || nx.toLong() + len > bytes.size.toLong()) {
                            throw IllegalArgumentException("relay codec: length-delimited field overruns buffer")
                        }
                        // The toInt cannot overflow here because the check above keeps len within
                        // the buffer size.
                        val end = nx + len.toInt()
                        // A copy, so the returned msg never shares the caller's buffer.
                        val slice = bytes.copyOfRange(nx, end)
                        i = end
                        when (field) {
                            1 -> sessionId = slice.toString(Charsets.UTF_8)
                            2 -> from = slice.toString(Charsets.UTF_8)
                            3 -> to = slice.toString(Charsets.UTF_8)
                            6 -> msg = slice
                            else -> Unit // unknown bytes field — skip
                        }
                    }
                    // Any other wire type (Fixed64/Fixed32/Start/End groups) is
                    // rejected rather than mis-decoding the rest of the stream.
                    else -> throw IllegalArgumentException(
                        "relay codec: unsupported proto wire type $wire (envelope uses only VARINT+LEN)",
                    )
                }
            }
            return ProtoEnvelope(sessionId, from, to, broadcast, seq, msg)
        }

        private fun writeLen(out: ByteArrayOutputStream, tag: Int, value: ByteArray) {
            out.write(tag)
            writeVarint(out, value.size.toLong())
            out.write(value)
        }

        /**
         * Seven bits per byte, low group first, high bit set on every byte but the last; 300
         * becomes 0xAC 0x02.
         */
        private fun writeVarint(out: ByteArrayOutputStream, value: Long) {
            var v = value
            while (true) {
                val b = (v and 0x7FL).toInt()
                v = v ushr 7
                if (v == 0L) {
                    out.write(b)
                    return
                }
                out.write(b or 0x80)
            }
        }

        /** Returns (value, indexAfterVarint). */
        private fun readVarint(bytes: ByteArray, start: Int): Pair<Long, Int> {
            var result = 0L
            var shift = 0
            var i = start
            while (true) {
                if (i >= bytes.size) throw IllegalArgumentException("relay codec: truncated varint")
                val b = bytes[i].toInt() and 0xFF
                i++
                result = result or ((b and 0x7F).toLong() shl shift)
                if ((b and 0x80) == 0) return result to i
                shift += 7
                // A tenth byte that still has its continuation bit set would exceed 64 bits, so it
                // is rejected.
                if (shift >= 64) throw IllegalArgumentException("relay codec: varint too long")
            }
        }
    }
}
