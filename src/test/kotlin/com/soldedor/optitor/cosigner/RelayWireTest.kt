/*
 * Plain JVM checks of the byte formats the app shares with the backend's relay. The first test
 * seals ECIES envelopes with backend.Relay and opens them with Ecies under a matching AAD. The
 * second checks the RecoveryKit key-size and fingerprint rules, and the third checks ProtoEnvelope
 * encoding along with the relay frames RelayFrameCodec wraps around it. Where backend code is
 * used, it is the counterpart whose bytes the app's must match.
 */
package com.soldedor.optitor.cosigner

import backend.Relay
import com.soldedor.optitor.cosigner.recovery.RecoveryKit
import com.soldedor.optitor.cosigner.securelement.Ecies
import com.soldedor.optitor.cosigner.transport.ProtoEnvelope
import com.soldedor.optitor.cosigner.transport.RelayFrameCodec
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The activation's wire rules: the slot envelope, the recovery kit pin, and the relay codecs. */
class RelayWireTest {
    @Test
    fun eciesOpensTheRelaysSealOnlyUnderItsAad() {
        // A fresh P-256 key pair; its public key goes to the sealer as SubjectPublicKeyInfo bytes.
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val aad = Ecies.aad("k", "party", 3)
        // Both sides must build identical AAD bytes from the same three values, or no envelope
        // would open.
        assertArrayEquals(Relay.aad("k", "party", 3), aad)
        val env = Ecies.parseEnvelope(Relay.seal(kp.public.encoded, "share".toByteArray(), aad))
        assertArrayEquals("share".toByteArray(), Ecies.open(kp.private, env, aad))
        // Only the last AAD input changes, from 3 to 4, and the AEAD tag check rejects the
        // envelope.
        assertThrows(AEADBadTagException::class.java) { Ecies.open(kp.private, env, Ecies.aad("k", "party", 4)) }
    }

    @Test
    fun recoveryKitNeedsA4096KeyMatchingThePin() {
        // Returns the DER SubjectPublicKeyInfo of a fresh RSA key of the given size.
        val rsa = { bits: Int -> KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair().public.encoded }
        // A 2048-bit key is refused as soon as it is parsed.
        assertThrows(RecoveryKit.InvalidRecoveryKey::class.java) { RecoveryKit.RecoveryKey.fromSpkiDer(rsa(2048)) }
        val der = rsa(4096)
        val key = RecoveryKit.RecoveryKey.fromSpkiDer(der)
        // The pin is the lowercase hex of SHA-256 over the DER, 64 characters; %02x on a negative
        // byte prints its two low hex digits, so -1 becomes ff.
        val pin = MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
        assertEquals(pin, key.fingerprint)
        val meta = RecoveryKit.KitMeta("key", "node", "party", 2, 2, 2, "04", "cc", Instant.EPOCH)
        // A pin of the right length that is not this key's fingerprint is refused before a kit is
        // built.
        assertThrows(RecoveryKit.KeyMismatch::class.java) { RecoveryKit.build(key, "0".repeat(64), meta, byteArrayOf(1)) }
        // With the matching pin, the kit records it as the recovery key fingerprint.
        assertEquals(pin, RecoveryKit.build(key, pin, meta, byteArrayOf(1)).recoveryKeyFp)
    }

    @Test
    fun envelopesAndRelayFramesRoundTrip() {
        // seq 300 needs two varint bytes, and the payload covers the bytes 0x00, 0x01 and 0xFF.
        val addressed = ProtoEnvelope("sess", "phone", "node", false, 300, byteArrayOf(0, 1, -1))
        val broadcast = ProtoEnvelope("sess", "phone", "", true, 1, "m".toByteArray())
        // The third envelope has every field empty or zero and must still round-trip.
        for (env in listOf(addressed, broadcast, ProtoEnvelope("", "", "", false, 0, ByteArray(0)))) {
            assertEquals(env, ProtoEnvelope.parse(env.marshal()))
        }
        // seq 300 is the varint AC 02 after tag 0x28.
        assertTrue(addressed.marshal().joinToString { "%02x".format(it) }.contains("28, ac, 02"))
        // 0x0A opens field 1 as length-delimited (1 << 3 | 2) with length 5, but only one byte
        // follows, so parse throws.
        assertThrows(IllegalArgumentException::class.java) { ProtoEnvelope.parse(byteArrayOf(0x0A, 5, 1)) }
        // 0x09 is field 1 with wire type 1, and none of the eight bytes that type needs follow it.
        assertThrows(IllegalArgumentException::class.java) { ProtoEnvelope.parse(byteArrayOf(0x09)) }

        val codec = RelayFrameCodec()
        for (env in listOf(addressed, broadcast)) {
            val frame = codec.encode(env.marshal())
            // Envelope bytes are wrapped in frames of type mpc, and decode gives the same bytes
            // back.
            assertEquals("mpc", codec.frameType(frame))
            assertEquals(env, ProtoEnvelope.parse(codec.decode(frame)!!))
        }
        val ack = codec.encodeRefreshCompleteAck("sess", "party")
        assertEquals("refresh_complete", codec.frameType(ack))
        // decode gives null for the refresh_complete ack, which carries no envelope.
        assertNull(codec.decode(ack))
        // Bytes that are not JSON give a null type, not an exception.
        assertNull(codec.frameType("not json".toByteArray()))
        val restore = """{"type":"slot_restore","sessionId":"s","keyId":"k","epoch":4,"seq":0,"from":"p","payload":"x"}"""
        val slot = codec.decodeSlotRestore(restore.toByteArray())!!
        assertEquals(listOf("s", "k", 4, "p", "x"), listOf(slot.sessionId, slot.keyId, slot.epoch, slot.from, slot.payload))
        // A slot_restore frame is not a session start, so that decoder gives null.
        assertNull(codec.decodeSessionStart(restore.toByteArray()))
    }
}
