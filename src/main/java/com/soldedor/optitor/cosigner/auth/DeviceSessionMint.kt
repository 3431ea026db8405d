package com.soldedor.optitor.cosigner.auth

import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.SignatureAuthorizer
import java.util.Base64

/**
 * The device-session flow: fetch a nonce, sign the SHA-256 digest of
 * [DOMAIN] + nonce with this device's key, and mint an access token.
 */
object DeviceSessionMint {
    /** Exact canonical prefix (trailing `\n`). */
    const val DOMAIN: String = "optitor/device-session/v1\n"

    /**
     * Run the flow and return the minted access token.
     *
     * @param deviceId   this device's id.
     * @param authorizer gate for the signature.
     */
    suspend fun mint(
        deviceId: String,
        approverKeyStore: ApproverKeyStore,
        authorizer: SignatureAuthorizer,
        client: DeviceSessionClient,
    ): String {
        val nonce = client.fetchNonce(deviceId)
        // message = "optitor/device-session/v1\n" || nonce (UTF-8).
        val message = DOMAIN.toByteArray(Charsets.UTF_8) + nonce.toByteArray(Charsets.UTF_8)
        // Sign the SHA-256 digest of the message.
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(message)
        val signature = approverKeyStore.signChallenge(digest, authorizer)
        val signatureB64 = Base64.getEncoder().encodeToString(signature)
        // The nonce is sent back unchanged so the server can match it to the signature.
        return client.mint(deviceId, nonce, signatureB64)
    }
}
