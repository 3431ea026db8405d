// STAND-IN for the custody backend's verifier side (part of the Backend stand-in, see Backend.kt).
// The digests the backend checks signatures against, written from the wire contract with JDK
// crypto only (the app's own classes are not used here): device-session mint, policy co-sign,
// withdrawal approval, integrity assertion, activation recheck; P-256 key parsing; ECDSA verify.
package backend

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object BackendCrypto {
    const val SESSION_DOMAIN = "optitor/device-session/v1\n"
    const val APPROVAL_PREFIX = "optitor/approval/v1\n"
    const val ACTIVATION_DOMAIN = "optitor/device-activation/v1\n"
    const val INTEGRITY_PREFIX = "stub-integrity/v1:"

    private val random = SecureRandom()

    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        parts.forEach { md.update(it) }
        return md.digest()
    }

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Standard base64, or null when it does not decode. */
    fun unb64(text: String?): ByteArray? =
        text?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }

    /** A random base64url (no padding) string of [bytes] random bytes: nonces and tokens. */
    fun randomToken(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Parses an X.509 SubjectPublicKeyInfo and accepts only an EC key on P-256. */
    fun p256Key(spki: ByteArray): ECPublicKey? = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        val params = key.params
        if (params.curve == p256.curve && params.order == p256.order && params.generator == p256.generator) key else null
    } catch (_: Exception) {
        null
    }

    /** Party id of an SPKI: hex(SHA-256(spki)). */
    fun partyIdHex(spki: ByteArray): String = hex(sha256(spki))

    /** ECDSA (DER) verification of a signature made with NONEwithECDSA over [digest]. */
    fun verifyDigest(key: PublicKey, digest: ByteArray, signatureDer: ByteArray): Boolean = try {
        Signature.getInstance("NONEwithECDSA").run {
            initVerify(key)
            update(digest)
            verify(signatureDer)
        }
    } catch (_: Exception) {
        false
    }

    /** SHA-256(DOMAIN ‖ nonce): what the device signs to mint a session. */
    fun sessionDigest(nonce: String): ByteArray =
        sha256(SESSION_DOMAIN.toByteArray(Charsets.UTF_8), nonce.toByteArray(Charsets.UTF_8))

    /** The stub integrity assertion a device attaches for [challengeDigest]. */
    fun expectedIntegrityAssertion(challengeDigest: ByteArray): String =
        b64(sha256(INTEGRITY_PREFIX.toByteArray(Charsets.UTF_8), challengeDigest))

    /** sha256(DOMAIN ‖ nonce ‖ approvalSPKI-b64 ‖ wrappingSPKI-b64), the strings as ASCII. */
    fun activationDigest(nonce: String, approvalSpkiB64: String, wrappingSpkiB64: String): ByteArray =
        sha256(
            ACTIVATION_DOMAIN.toByteArray(Charsets.UTF_8),
            nonce.toByteArray(Charsets.UTF_8),
            approvalSpkiB64.toByteArray(Charsets.UTF_8),
            wrappingSpkiB64.toByteArray(Charsets.UTF_8),
        )

    /**
     * SHA-256 of the canonical review scope: keys sorted, compact, numbers bare, with
     * policy_digest = base64(SHA-256(document bytes)).
     */
    fun policySigningDigest(
        document: String,
        orgId: String,
        policyId: String,
        policyVersion: Long,
        descriptorVersion: Long,
    ): ByteArray {
        val scope = sortedMapOf<String, Any>(
            "org_id" to orgId,
            "policy_id" to policyId,
            "policy_version" to policyVersion,
            "descriptor_version" to descriptorVersion,
            "policy_digest" to b64(sha256(document.toByteArray(Charsets.UTF_8))),
        )
        return sha256(canonicalJson(scope).toByteArray(Charsets.UTF_8))
    }

    /** SHA-256(PREFIX ‖ canonical JSON of the challenge fields). */
    fun approvalDigest(challenge: Map<String, Any>): ByteArray =
        sha256(APPROVAL_PREFIX.toByteArray(Charsets.UTF_8), canonicalJson(challenge.toSortedMap()).toByteArray(Charsets.UTF_8))

    /** Compact JSON object in key order: Long/Int as bare numbers, everything else as a string. */
    fun canonicalJson(fields: Map<String, Any>): String =
        fields.entries.joinToString(",", "{", "}") { (k, v) ->
            quote(k) + ":" + when (v) {
                is Long, is Int, is BigInteger -> v.toString()
                else -> quote(v.toString())
            }
        }

    /** JSON string literal; control characters escaped, everything else verbatim. */
    fun quote(s: String): String = buildString {
        append('"')
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\b' -> append("\\b")
                c == '\u000C' -> append("\\f")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c.code < 0x20 -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
