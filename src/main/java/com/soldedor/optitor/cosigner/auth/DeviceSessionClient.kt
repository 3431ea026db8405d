package com.soldedor.optitor.cosigner.auth

/**
 * Transport for minting a device-bound access token using this device's
 * hardware-backed key.
 *
 *   nonce     = fetchNonce(deviceId)
 *   message   = "optitor/device-session/v1\n" || nonce        (UTF-8)
 *   digest    = SHA-256(message)
 *   signature = signature over [digest], base64-encoded
 *   token     = mint(deviceId, nonce, signatureB64)
 */
interface DeviceSessionClient {
    /** Fetches a nonce for [deviceId]. */
    @Throws(DeviceSessionException::class)
    suspend fun fetchNonce(deviceId: String): String

    /**
     * Mint an access token for [deviceId] from [nonce] and [signatureB64]
     * (a base64 signature over the SHA-256 digest of
     * `("optitor/device-session/v1\n" || nonce)`).
     */
    @Throws(DeviceSessionException::class)
    suspend fun mint(deviceId: String, nonce: String, signatureB64: String): String
}
