/*
 * Decrypts payloads sealed to a device's P-256 key. parseEnvelope turns a base64 JSON payload into
 * an ephemeral public key and a ciphertext. aad builds associated data from a key id, a slot party
 * id and an epoch. open runs ECDH with the ephemeral key and derives a 32-byte key with
 * HKDF-SHA256. It then decrypts with AES-GCM using that same aad. The caller must pass exactly the
 * aad used when sealing, or the GCM tag check fails.
 */
package com.soldedor.optitor.cosigner.securelement

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * ECIES recipient-side open: P-256 ECDH, HKDF-SHA256 and AES-256-GCM.
 */
object Ecies {
    /**
     * Extra JSON fields are ignored, but a missing ephemeralPublicKey or ciphertext still makes
     * decoding throw.
     */
    private val EnvelopeJson = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Envelope(val ephemeralPublicKey: String, val ciphertext: String)

    /** Shape: `<keyId>1F<slotPartyId>1F<epochNumber>`. */
    fun aad(keyId: String, slotPartyId: String, epoch: Int): ByteArray {
        /**
         * Strings are UTF-8 encoded and the fields are split by byte 0x1F. For example, keyId "k",
         * slot "p" and epoch 7 give the bytes 'k', 0x1F, 'p', 0x1F, '7'.
         */
        val out = ByteArrayOutputStream()
        out.write(keyId.toByteArray())
        out.write(SEP)
        out.write(slotPartyId.toByteArray())
        out.write(SEP)
        out.write(epoch.toString().toByteArray())
        return out.toByteArray()
    }

    /**
     * The payload is base64 of JSON text. Bad base64 throws IllegalArgumentException, and
     * malformed JSON throws a serialization exception.
     */
    fun parseEnvelope(payloadBase64: String): Envelope =
        EnvelopeJson.decodeFromString(
            Envelope.serializer(),
            String(Base64.getDecoder().decode(payloadBase64)),
        )

    /**
     * Open a recipient ciphertext with the recipient's P-256 private key. The ciphertext is
     * `nonce || ct || tag`, decrypted with AES-256-GCM.
     */
    fun open(recipientPriv: PrivateKey, env: Envelope, aad: ByteArray): ByteArray {
        val ephSpki = Base64.getDecoder().decode(env.ephemeralPublicKey)
        val ephemeral = parseP256Spki(ephSpki)

        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(recipientPriv)
        ka.doPhase(ephemeral, true)
        val shared = ka.generateSecret()
        // Salting with the ephemeral SPKI bytes and putting the aad into info ties the derived key
        // to this sender key and to this key id, slot and epoch.
        val key = hkdfSha256(shared, ephSpki, eciesInfo(aad), KEY_SIZE)
        shared.zero()

        val combined = Base64.getDecoder().decode(env.ciphertext)
        // The minimum is 28 bytes: a 12-byte nonce plus a 16-byte tag. An empty plaintext gives
        // exactly 28.
        require(combined.size >= NONCE_SIZE + TAG_SIZE) { "ecies: ciphertext shorter than nonce+tag" }
        val nonce = combined.copyOfRange(0, NONCE_SIZE)
        // The tag stays at the end of ct, because the JCE GCM cipher reads it from the tail of the
        // input to doFinal.
        val ct = combined.copyOfRange(NONCE_SIZE, combined.size)

        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        gcm.updateAAD(aad)
        try {
            // doFinal throws AEADBadTagException if the key, aad or any byte is wrong. The finally
            // block wipes the AES key in both cases.
            return gcm.doFinal(ct)
        } finally {
            key.zero()
        }
    }

    // info = "optitor-g5-slot-restore-v1" 1F aad — HKDF-Extract is salted with the ephemeral
    // SPKI public key bytes.
    private fun eciesInfo(aad: ByteArray): ByteArray {
        val label = WireConstantsBridge.HKDF_PREFIX.toByteArray()
        // Layout is the label bytes, one 0x1F byte, then the aad bytes.
        val info = ByteArray(label.size + 1 + aad.size)
        System.arraycopy(label, 0, info, 0, label.size)
        info[label.size] = SEP.toByte()
        System.arraycopy(aad, 0, info, label.size + 1, aad.size)
        return info
    }

    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, outLen: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        // Only one Expand block is computed: T(1) = HMAC(PRK, info || 0x01) yields 32 bytes, which
        // covers KEY_SIZE 32.
        require(outLen <= 32) { "hkdf: this port supports L <= 32 (single Expand block)" }
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(0x01)
        val okm = mac.doFinal()
        prk.zero()
        return okm.copyOfRange(0, outLen)
    }

    /** Parse an X.509 SPKI public key and require a 256-bit EC curve. */
    private fun parseP256Spki(der: ByteArray): PublicKey {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        // Rejects keys that are not EC, and EC keys whose field size is not 256 bits.
        require((key is ECPublicKey) && key.params.curve.field.fieldSize == 256) {
            "ecies: ephemeral key is not on P-256"
        }
        return key
    }

    private fun ByteArray.zero() = fill(0)

    private const val SEP = 0x1F
    private const val NONCE_SIZE = 12
    private const val TAG_SIZE = 16
    private const val KEY_SIZE = 32
}
