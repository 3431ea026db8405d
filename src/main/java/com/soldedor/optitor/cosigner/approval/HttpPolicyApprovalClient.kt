/*
 * Talks to a policy approval server over HTTP to list pending policy reviews and to approve one by
 * posting a base64 signature. Both public calls go through send, which reads the bearer token
 * first, then runs the blocking connection on the IO dispatcher and returns the status code and
 * body text. Any non-2xx result is turned into an ApprovalException by parseError, which prefers
 * the server's JSON error envelope.
 */
package com.soldedor.optitor.cosigner.approval

import com.soldedor.optitor.cosigner.enroll.DataEnvelope
import com.soldedor.optitor.cosigner.enroll.ErrorEnvelope
import com.soldedor.optitor.cosigner.enroll.enrollJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * [PolicyApprovalClient] over HTTP. Every call carries a bearer token supplied by
 * [accessTokenProvider] when one is available.
 *
 * Error surface:
 *  - 2xx -> decoded envelope
 *  - other codes -> `ApprovalException(code, <server error code>, message)` from the error envelope
 *  - unparseable error body -> `ApprovalException(httpCode, "unknown", body or "HTTP <code>")`
 */
class HttpPolicyApprovalClient(
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String?,
) : PolicyApprovalClient {

    private val base = baseUrl.trimEnd('/')

    override suspend fun fetchPolicyReviews(): List<PolicyReview> {
        val (code, body) = send("GET", "/tap/publish_reviews", jsonBody = null)
        if (code !in 200..299) throw parseError(code, body)
        // A 2xx body that does not decode as a data envelope of reviews surfaces as the decoder's
        // own exception, not as ApprovalException.
        return enrollJson.decodeFromString(
            DataEnvelope.serializer(ListSerializer(PolicyReview.serializer())),
            body,
        ).data
    }

    override suspend fun approvePolicy(policyId: String, signatureB64: String) {
        val jsonBody = enrollJson.encodeToString(
            ApproveBody.serializer(),
            ApproveBody(signature = signatureB64),
        )
        // Any 2xx counts as success and the response body is ignored.
        val (code, body) = send("POST", "/tap/publish/$policyId/approve", jsonBody = jsonBody)
        if (code !in 200..299) throw parseError(code, body)
    }

    private suspend fun send(method: String, path: String, jsonBody: String?): Pair<Int, String> {
        // The token is read before switching to Dispatchers.IO, so the provider runs on the
        // caller's context; a null token sends the request with no Authorization header.
        val bearer = accessTokenProvider()
        return withContext(Dispatchers.IO) {
            val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                // Both timeouts are in milliseconds, so connecting and reading each get 20
                // seconds.
                connectTimeout = 20_000
                readTimeout = 20_000
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                if (jsonBody != null) {
                    conn.outputStream.use { it.write(jsonBody.toByteArray()) }
                }
                val code = conn.responseCode
                // errorStream can be null for non-2xx responses; the body then becomes "", which
                // parseError reports as "HTTP <code>".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                // Runs even when writing or reading throws, so the connection is always released.
                conn.disconnect()
            }
        }
    }

    private fun parseError(code: Int, body: String): ApprovalException = try {
        val env = enrollJson.decodeFromString(ErrorEnvelope.serializer(), body)
        // A blank server message is replaced so the exception always carries readable text.
        ApprovalException(code, env.error.code, env.error.message.ifBlank { "request failed" })
    } catch (e: Exception) {
        // Any decode failure, including a blank or non-JSON body, falls back to the error code
        // "unknown" with the raw body as the message.
        ApprovalException(code, "unknown", if (body.isBlank()) "HTTP $code" else body)
    }

    @Serializable
    private data class ApproveBody(val signature: String)
}
