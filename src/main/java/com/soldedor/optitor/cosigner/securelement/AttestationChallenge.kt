package com.soldedor.optitor.cosigner.securelement

import java.security.MessageDigest
import java.util.Base64

/**
 * Derive the Android key-attestation challenge binding the wrapping public key
 * to the verifier-issued nonce:
 *
 *   `challenge = SHA-256( rawNonceBytes ‖ 0x1F ‖ wrappingPublicKeyBase64UTF8 )`
 *
 * `0x1F` is a separator outside the base64 alphabet, so the wrapping-key field
 * is unambiguous; `wrappingPublicKeyBase64UTF8` is the ASCII base64 of the
 * wrapping SPKI.
 */
object AttestationChallenge {
    /**
     * @param nonce base64url server-issued nonce.
     * @param wrappingPublicKeyB64 the wrapping public-key SPKI (standard base64).
     * @return the 32-byte SHA-256 challenge, or the decoded nonce when
     *   [wrappingPublicKeyB64] is empty.
     */
    fun keyAttestChallenge(nonce: String, wrappingPublicKeyB64: String): ByteArray {
        // Needs URL-safe base64 ('-' and '_'). Padding is optional. A '+' or '/' throws
        // IllegalArgumentException.
        val rawNonce = Base64.getUrlDecoder().decode(nonce)
        // The raw nonce is returned unhashed, so its length is the nonce length, not 32.
        if (wrappingPublicKeyB64.isEmpty()) {
            // No wrapping key to bind — the bare decoded nonce is the challenge.
            return rawNonce
        }
        val wrap = wrappingPublicKeyB64.toByteArray(Charsets.UTF_8)
        val preimage = ByteArray(rawNonce.size + 1 + wrap.size)
        System.arraycopy(rawNonce, 0, preimage, 0, rawNonce.size)
        // Example: a 16-byte nonce plus a 91-byte SPKI (124 base64 chars) gives a 141-byte
        // preimage, with 0x1F at index 16.
        preimage[rawNonce.size] = 0x1F
        System.arraycopy(wrap, 0, preimage, rawNonce.size + 1, wrap.size)
        return MessageDigest.getInstance("SHA-256").digest(preimage)
    }
}
