package com.soldedor.optitor.cosigner.recovery

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Builds the sealed recovery kit for a held share. The share is
 * envelope-encrypted: a fresh AES-GCM DEK seals it, and the DEK is wrapped to
 * the recovery **public** key (RSA-OAEP-SHA256). The kit itself never carries
 * the private key or the DEK in clear.
 *
 * The JSON shape and field order are fixed; changing them changes the stored
 * kit bytes.
 *
 * Security hygiene: [build] never logs; the 32-byte DEK is zeroed immediately
 * after `wrapped_dek` is sealed — zeroing the JVM byte[] cannot clear the
 * cipher's internal key schedule.
 */
object RecoveryKit {

    /** Kit format version, written as `v`. */
    const val KIT_VERSION = 1

    /** Required recovery key modulus size in bits. */
    const val RECOVERY_KEY_BITS = 4096

    /** Derivation path prefix recorded in the kit metadata. */
    const val DERIVATION_PREFIX = "m/44'/60'/account'"

    /** Per-kit metadata written into the kit header. */
    data class KitMeta(
        val mpcKeyId: String,
        val signerNodeId: String,
        val partyId: String,
        val epoch: Int,
        val threshold: Int,
        val parties: Int,
        val masterPublicKey: String,
        val chainCode: String,
        val createdAt: Instant,      // RFC3339, UTC, second precision
    )

    /**
     * The recovery PUBLIC key. [fromSpkiDer] computes the fingerprint as the
     * hex SHA-256 of the SPKI DER. This class carries only the public key and
     * its fingerprint. RSA-4096 enforced.
     */
    class RecoveryKey private constructor(
        val publicKey: RSAPublicKey,
        val fingerprint: String,
    ) {
        companion object {
            /** Parse + RSA-check a SPKI DER public key and fingerprint it. */
            fun fromSpkiDer(der: ByteArray): RecoveryKey {
                val pub = try {
                    KeyFactory.getInstance("RSA")
                        .generatePublic(X509EncodedKeySpec(der))
                        as? RSAPublicKey
                        ?: throw InvalidRecoveryKey("recovery key is not RSA")
                } catch (e: InvalidRecoveryKey) {
                    // Rethrown as-is so the "not RSA" message is not rewrapped by the generic
                    // catch below.
                    throw e
                } catch (e: Exception) {
                    throw InvalidRecoveryKey("recovery public key is not a valid SPKI: ${e.message}")
                }
                // Only an exact 4096-bit modulus passes; RSA-3072 or RSA-8192 keys are both
                // rejected.
                val n = pub.modulus.bitLength()
                if (n != RECOVERY_KEY_BITS) {
                    throw InvalidRecoveryKey("RSA-$n, want RSA-$RECOVERY_KEY_BITS (06 §6.1)")
                }
                // The fingerprint is taken over pub.encoded, the key's own SPKI encoding, not over
                // the caller's der bytes.
                return RecoveryKey(pub, RecoveryKit.hex(MessageDigest.getInstance("SHA-256").digest(pub.encoded)))
            }

            /** Parse + RSA-check a base64 SPKI DER public key and fingerprint it. */
            fun fromSpkiBase64(b64: String): RecoveryKey = fromSpkiDer(Base64.getDecoder().decode(b64))

            /**
             * Parse + RSA-check a PEM-encoded `PUBLIC KEY` block and fingerprint it.
             */
            @Throws(InvalidRecoveryKey::class)
            fun fromPem(pem: String): RecoveryKey {
                // Both substring calls fall back to "" when a marker is missing, so a missing
                // BEGIN or END line leads to the empty check below.
                val b64 = pem
                    .substringAfter("-----BEGIN PUBLIC KEY-----", "")
                    .substringBefore("-----END PUBLIC KEY-----", "")
                    .replace(Regex("\\s"), "")
                if (b64.isEmpty()) throw InvalidRecoveryKey("no PUBLIC KEY PEM block found")
                // A malformed base64 body makes the decoder throw IllegalArgumentException here,
                // before fromSpkiDer runs.
                return fromSpkiDer(Base64.getDecoder().decode(b64))
            }
        }
    }

    class InvalidRecoveryKey(message: String) : Exception("recovery: $message")

    /** The pinned fingerprint differs from the recovery key the kit would be sealed to. */
    class KeyMismatch(val pinned: String, val computed: String) : Exception(
        "recovery: kit would be sealed to a different recovery key (pinned=$pinned computed=$computed)",
    )

    /** A built kit: exact stored bytes, its object key, checksum and recovery key fingerprint. */
    data class BuiltKit(
        val storedBytes: ByteArray,
        val objectKey: String,
        val sha256Hex: String,
        val recoveryKeyFp: String,
    )

    /**
     * Seal one share to the **pinned** recovery key. Verifies [recoveryKey]'s
     * fingerprint against [pinnedRecoveryKeyFp] first, so a kit is never
     * produced for a key that differs from the pin.
     * [rng] supplies the DEK and the nonce.
     */
    fun build(
        recoveryKey: RecoveryKey,
        pinnedRecoveryKeyFp: String,
        meta: KitMeta,
        configBytes: ByteArray,
        rng: SecureRandom = SecureRandom(),
    ): BuiltKit {
        /**
         * The pin comparison is exact and case-sensitive, and fingerprints are lowercase hex, so a
         * pin in uppercase hex is rejected. The check runs before any random bytes are drawn or
         * any cipher is set up.
         */
        if (recoveryKey.fingerprint != pinnedRecoveryKeyFp) {
            throw KeyMismatch(pinnedRecoveryKeyFp, recoveryKey.fingerprint)
        }
        if (configBytes.isEmpty()) {
            throw IllegalArgumentException("recovery: refusing to seal an empty share")
        }
        /**
         * Truncating once here keeps the AAD and the stored created_at identical, because both are
         * built from this value.
         */
        val createdAt = meta.createdAt.truncatedTo(ChronoUnit.SECONDS)
        val kitFp = recoveryKey.fingerprint

        // 1. Canonical metadata JSON = the GCM additional authenticated data.
        val aad = metadataJson(kitFp, meta, createdAt, indent = false)

        // 2. Fresh DEK + nonce; seal config_bytes + bind to metadata via AAD.
        val dek = ByteArray(32).also { rng.nextBytes(it) }
        /**
         * A 12-byte nonce is drawn alongside a fresh DEK, so every kit gets its own key and nonce
         * pair.
         */
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        /**
         * doFinal returns the ciphertext with the 128-bit tag appended, so ct is configBytes.size
         * + 16 bytes long.
         */
        val ct = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(dek, "AES"), GCMParameterSpec(128, nonce))
            // The AAD is the compact metadata JSON, while the stored kit holds the indented form.
            // A decrypter must rebuild the compact bytes from the stored fields, in this exact
            // field order, or the GCM tag check fails.
            updateAAD(aad)
        }.doFinal(configBytes)

        // 3. Wrap the DEK to the recovery PUBLIC key, then drop the plaintext DEK.
        val wrappedDek = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
            // The explicit OAEPParameterSpec pins MGF1 to SHA-256 too; the transformation name
            // alone can leave MGF1 on SHA-1 with some providers, and the unwrap side must use the
            // same parameters.
            init(
                Cipher.ENCRYPT_MODE,
                recoveryKey.publicKey,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
            )
        }.doFinal(dek)
        zero(dek)

        // 4. Full stored kit.json: metadata + body. Exact bytes, checksum, key.
        val stored = storedBytes(kitFp, meta, createdAt, wrappedDek, nonce, ct)
        /**
         * Ids are used without escaping. For example, mpcKeyId "k1", epoch 3 and signerNodeId
         * "node-a" give "k1/3/node-a.kit.json".
         */
        val objectKey = "${meta.mpcKeyId}/${meta.epoch}/${meta.signerNodeId}.kit.json"
        return BuiltKit(
            storedBytes = stored,
            objectKey = objectKey,
            sha256Hex = hex(MessageDigest.getInstance("SHA-256").digest(stored)),
            recoveryKeyFp = recoveryKey.fingerprint,
        )
    }

    /** Canonical metadata bytes (the AAD) — test support. */
    internal fun aadBytesForTest(fp: String, meta: KitMeta): ByteArray {
        // This mirrors build's truncation so the test AAD matches the bytes build authenticates.
        val createdAt = meta.createdAt.truncatedTo(ChronoUnit.SECONDS)
        return metadataJson(fp, meta, createdAt, indent = false)
    }

    /** Stored kit.json bytes for FIXED inputs (no RSA) — test support. */
    internal fun storedBytesForTest(
        fp: String,
        meta: KitMeta,
        wrappedDek: ByteArray,
        nonce: ByteArray,
        ct: ByteArray,
    ): ByteArray {
        val createdAt = meta.createdAt.truncatedTo(ChronoUnit.SECONDS)
        return storedBytes(fp, meta, createdAt, wrappedDek, nonce, ct)
    }

    private fun metadataJson(fp: String, m: KitMeta, createdAt: Instant, indent: Boolean): ByteArray =
        jsonObject(metaFields(fp, m, createdAt), indent).toByteArray(Charsets.UTF_8)

    private fun storedBytes(
        fp: String,
        m: KitMeta,
        createdAt: Instant,
        wrappedDek: ByteArray,
        nonce: ByteArray,
        ct: ByteArray,
    ): ByteArray {
        // Metadata fields come first, in the same order as the AAD, followed by the three base64
        // body fields.
        val fields = metaFields(fp, m, createdAt) + listOf(
            "wrapped_dek" to Base64.getEncoder().encodeToString(wrappedDek).jsonString(),
            "nonce" to Base64.getEncoder().encodeToString(nonce).jsonString(),
            "ct" to Base64.getEncoder().encodeToString(ct).jsonString(),
        )
        // The trailing newline is part of the stored bytes, so the sha256Hex checksum covers it.
        return "${jsonObject(fields, indent = true)}\n".toByteArray(Charsets.UTF_8)
    }

    // ---- fixed field order ----

    private fun metaFields(fp: String, m: KitMeta, createdAt: Instant): List<Pair<String, String>> = listOf(
        "v" to "$KIT_VERSION",
        "recovery_key_fp" to fp.jsonString(),
        "mpc_key_id" to m.mpcKeyId.jsonString(),
        "signer_node_id" to m.signerNodeId.jsonString(),
        "party_id" to m.partyId.jsonString(),
        "epoch" to "${m.epoch}",
        "threshold" to "${m.threshold}",
        "parties" to "${m.parties}",
        "master_public_key" to m.masterPublicKey.jsonString(),
        "chain_code" to m.chainCode.jsonString(),
        "derivation_prefix" to DERIVATION_PREFIX.jsonString(),
        "created_at" to rfc3339(createdAt).jsonString(),
    )

    /**
     * The compact form has no whitespace at all; the indented form uses two spaces and ": ".
     */
    private fun jsonObject(fields: List<Pair<String, String>>, indent: Boolean): String = if (!indent) {
        fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (k, v) -> "${k.jsonString()}:$v" }
    } else {
        fields.joinToString(prefix = "{\n", postfix = "\n}", separator = ",\n") { (k, v) ->
            "  ${k.jsonString()}: $v"
        }
    }

    /**
     * With whole seconds, Instant.toString prints no fractional part and ends in "Z".
     */
    private fun rfc3339(t: Instant): String = t.truncatedTo(ChronoUnit.SECONDS).toString() // "Z" when UTC

    // JSON string escaping, HTML-safe: <, > and & become \u escapes.
    private fun String.jsonString(): String {
        val sb = StringBuilder(length + 2).append('"')
        for (c in this) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c == '<' -> sb.append("\\u003c")
                c == '>' -> sb.append("\\u003e")
                c == '&' -> sb.append("\\u0026")
                c.code < 0x20 -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()
    private fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            val v = x.toInt() and 0xff
            // Each byte becomes two lowercase digits; for example, 0xAB becomes "ab".
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    private fun zero(a: ByteArray) {
        java.util.Arrays.fill(a, 0.toByte())
    }
}
