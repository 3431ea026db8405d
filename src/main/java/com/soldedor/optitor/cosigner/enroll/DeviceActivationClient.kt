/*
 * Wraps two POST calls to the device activation endpoints: one fetches a nonce, the other submits
 * an attestation for that nonce. Both calls switch to the IO dispatcher, go through the shared
 * send helper, and turn any non-2xx reply into an EnrollException via parseError.
 */
package com.soldedor.optitor.cosigner.enroll

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Minimal control-plane client for device activation (`/devices/{id}/activation/...`).
 *
 * [baseUrl] is the control-plane root; trailing slashes are trimmed. No auth header is sent.
 * Uses [HttpURLConnection]; [fetchNonce]/[submitAttestation] hop to [Dispatchers.IO] internally.
 */
class DeviceActivationClient(baseUrl: String) {
    private val base: String = baseUrl.trimEnd('/')

    /** Mint a one-time activation nonce for [deviceId]. */
    suspend fun fetchNonce(deviceId: String): String = withContext(Dispatchers.IO) {
        // A null body makes the nonce request an empty POST with no Content-Type header.
        val (code, body) = send("/devices/$deviceId/activation/nonce", null)
        if (code !in 200..299) throw parseError(code, body)
        enrollJson.decodeFromString(
            DataEnvelope.serializer(ActivationNonceView.serializer()),
            body,
        ).data.nonce
    }

    /** Submit the App-attestation assertion for [nonce]. */
    suspend fun submitAttestation(deviceId: String, nonce: String, attestationB64: String): Unit =
        withContext(Dispatchers.IO) {
            val body = enrollJson.encodeToString(
                ActivationAttestReq.serializer(),
                ActivationAttestReq(nonce, attestationB64),
            )
            val (code, text) = send("/devices/$deviceId/activation/attest", body)
            if (code !in 200..299) throw parseError(code, text)
        }

    /**
     * Returns the status code and body text. For non-2xx codes the text comes from the error
     * stream and is empty when that stream is null.
     */
    private fun send(path: String, jsonBody: String?): Pair<Int, String> {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Accept", "application/json")
            connectTimeout = 20_000
            readTimeout = 20_000
            if (jsonBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        return try {
            if (jsonBody != null) {
                conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            code to text
        } finally {
            // Disconnect runs even when writing or reading throws.
            conn.disconnect()
        }
    }

    /**
     * If the text is not a valid error envelope, the code falls back to "unknown" with the raw
     * body, or to "HTTP 404" when a 404 body is blank.
     */
    private fun parseError(code: Int, text: String): EnrollException = try {
        val e = enrollJson.decodeFromString(ErrorEnvelope.serializer(), text).error
        EnrollException(code, e.code, e.message.ifBlank { "request failed" })
    } catch (_: Exception) {
        EnrollException(code, "unknown", text.ifBlank { "HTTP $code" })
    }
}
