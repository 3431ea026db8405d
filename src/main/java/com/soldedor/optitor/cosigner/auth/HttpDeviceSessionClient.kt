/*
 * Requests a nonce and mints a session token over HTTP. fetchNonce and mint each build a path
 * under the trimmed base URL and pass it to send. Each then throws on a non-2xx status or unwraps
 * the data envelope with enrollJson. send blocks on the IO dispatcher and returns the status with
 * the body text even for failures. parseError turns that failure body into the exception.
 */
package com.soldedor.optitor.cosigner.auth

import com.soldedor.optitor.cosigner.enroll.DataEnvelope
import com.soldedor.optitor.cosigner.enroll.ErrorEnvelope
import com.soldedor.optitor.cosigner.enroll.enrollJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

@Serializable
private data class NonceDto(val nonce: String)

@Serializable
private data class MintBody(val nonce: String, val signatureB64: String)

@Serializable
private data class TokenDto(val token: String)

/**
 * The HTTP [DeviceSessionClient], a thin transport over the nonce and session
 * endpoints using [HttpURLConnection] on the IO dispatcher.
 *
 *   POST {base}/devices/{id}/session/nonce → { data:{ nonce } }
 *   POST {base}/devices/{id}/session { nonce, signatureB64 } → { data:{ token } }
 * Non-2xx → [DeviceSessionException] carrying the error envelope's `code`.
 */
class HttpDeviceSessionClient(baseUrl: String) : DeviceSessionClient {
    private val base = baseUrl.trimEnd('/')

    override suspend fun fetchNonce(deviceId: String): String {
        val (status, body) = send("POST", "/devices/$deviceId/session/nonce", null)
        if (status !in 200..299) throw parseError(status, body)
        return enrollJson.decodeFromString(DataEnvelope.serializer(NonceDto.serializer()), body).data.nonce
    }

    override suspend fun mint(deviceId: String, nonce: String, signatureB64: String): String {
        val reqBody = enrollJson.encodeToString(MintBody.serializer(), MintBody(nonce, signatureB64))
        val (status, body) = send("POST", "/devices/$deviceId/session", reqBody)
        if (status !in 200..299) throw parseError(status, body)
        return enrollJson.decodeFromString(
            DataEnvelope.serializer(TokenDto.serializer()),
            body,
        ).data.token
    }

    private suspend fun send(method: String, path: String, jsonBody: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                connectTimeout = 20_000
                readTimeout = 20_000
                // Output is enabled only when a body exists, so the nonce request is a POST with
                // no body.
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                if (jsonBody != null) {
                    conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                // Non-2xx replies are read from errorStream, which can be null; the safe calls and
                // orEmpty then give "".
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                status to text
            } finally {
                // Runs even when writing or reading throws.
                conn.disconnect()
            }
        }

    /**
     * Never throws itself: any decode failure, such as an HTML page, yields code "unknown" with
     * the raw body, or "HTTP 502" for an empty 502 body.
     */
    private fun parseError(status: Int, body: String): DeviceSessionException {
        try {
            val env = enrollJson.decodeFromString(ErrorEnvelope.serializer(), body)
            // A decoded envelope with a blank message gets "request failed" instead.
            return DeviceSessionException(status, env.error.code, env.error.message.ifBlank { "request failed" })
        } catch (_: Exception) {
            // Not an error envelope — surface the raw status/body.
            return DeviceSessionException(status, "unknown", body.ifBlank { "HTTP $status" })
        }
    }
}
