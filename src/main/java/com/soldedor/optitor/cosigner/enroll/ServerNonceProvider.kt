/*
 * Fetches an enrollment nonce by POSTing the platform and approval public key as JSON to the base
 * URL's devices/enroll path. A bearer token is attached when the TokenProvider returns one. A 2xx
 * body is unwrapped from DataEnvelope down to its nonce. Any other status becomes an
 * EnrollException through parseEnrollError.
 */
package com.soldedor.optitor.cosigner.enroll

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

class ServerNonceProvider(
    baseUrl: String,
    private val tokenProvider: TokenProvider,
) : NonceProvider {
    /**
     * Trailing slashes are stripped, so a base ending in "/" still joins to one slash before
     * devices/enroll.
     */
    private val base = baseUrl.trimEnd('/')

    @Serializable
    private data class ChallengeRequest(val platform: String, val approvalPublicKey: String)

    // Only the nonce is required; unknown keys are ignored.
    @Serializable
    private data class ChallengeView(val nonce: String, val expiresAt: String = "")

    override suspend fun fetchNonce(platform: String, approvalPublicKey: String): String =
        withContext(Dispatchers.IO) {
            val body = enrollJson.encodeToString(
                ChallengeRequest.serializer(), ChallengeRequest(platform, approvalPublicKey),
            )
            val conn = URL("$base/devices/enroll").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json")
            tokenProvider.bearerToken()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // Non-2xx bodies arrive on errorStream, which can be null; orEmpty then turns that
                // into an empty string.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) throw parseEnrollError(code, text)
                // expiresAt is parsed but dropped; only the nonce is returned.
                enrollJson.decodeFromString(DataEnvelope.serializer(ChallengeView.serializer()), text).data.nonce
            } finally {
                conn.disconnect()
            }
        }
}
