/*
 * Talks to the approval API for one transaction. fetchChallenge GETs a challenge and unwraps it
 * from a data envelope. approve and reject both POST the same decision body, which holds the
 * device ID, the signature and an optional integrity assertion. All three calls go through send,
 * which gets the tokens, runs the blocking connection on the IO dispatcher and returns the status
 * and body text. Any non-2xx status is turned into an ApprovalException by parseError.
 */
package com.soldedor.optitor.cosigner.approval

import com.soldedor.optitor.cosigner.enroll.DataEnvelope
import com.soldedor.optitor.cosigner.enroll.ErrorEnvelope
import com.soldedor.optitor.cosigner.enroll.enrollJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Minimal HttpURLConnection-based [ApprovalClient]. Suspends off the main thread.
 */
class HttpApprovalClient(
    /** Base URL of the approval API; request paths are appended to it. */
    baseUrl: String,
    /** Supplies the bearer access token, fetched per call. */
    private val accessTokenProvider: suspend () -> String?,
    /** This device's registered deviceID — sent in the approve/reject receipt body. */
    private val deviceId: String,
    /** Supplies a step-up token for `approve`/`reject`; defaults to none. */
    private val stepUpTokenProvider: suspend () -> String? = { null },
) : ApprovalClient {

    // Trailing slashes are stripped so that a base ending in "/api/" and a path starting with
    // "/transactions" join with exactly one slash.
    private val base = baseUrl.trimEnd('/')

    override suspend fun fetchChallenge(txID: String): ApprovalChallenge {
        // Reading a challenge skips the step-up provider; only approve and reject ask for one.
        val (status, body) = send("GET", challengePath(txID), null, includeStepUp = false)
        if (status !in 200..299) throw parseError(status, body)
        return decodeChallenge(body)
    }

    override suspend fun approve(txID: String, signatureB64: String, integrityAssertion: String?) =
        decide(approvePath(txID), signatureB64, integrityAssertion)

    override suspend fun reject(txID: String, signatureB64: String, integrityAssertion: String?) =
        decide(rejectPath(txID), signatureB64, integrityAssertion)

    private suspend fun decide(path: String, signatureB64: String, integrityAssertion: String?) {
        val body = enrollJson.encodeToString(DecisionBody.serializer(), DecisionBody(deviceId, signatureB64, integrityAssertion))
        val (status, text) = send("POST", path, body, includeStepUp = true)
        if (status !in 200..299) throw parseError(status, text)
    }

    /** Issues a JSON request, returning (statusCode, responseBody). Throws only on transport failure. */
    private suspend fun send(method: String, path: String, jsonBody: String?, includeStepUp: Boolean): Pair<Int, String> {
        // Both tokens are fetched on the caller's dispatcher before switching to IO; a null access
        // token just leaves out the Authorization header.
        val token = accessTokenProvider()
        val stepUp = if (includeStepUp) stepUpTokenProvider() else null
        return withContext(Dispatchers.IO) {
            val url = URL(base + path)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (stepUp != null) setRequestProperty("", stepUp)
                connectTimeout = 20_000
                readTimeout = 20_000
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                if (jsonBody != null) {
                    // The body must be written before responseCode is read, because reading the
                    // code sends the request.
                    conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                // errorStream can be null, in which case the body comes back empty rather than
                // throwing.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                status to body
            } finally {
                // disconnect runs even when writing or reading throws; those exceptions still
                // reach the caller instead of becoming a status.
                conn.disconnect()
            }
        }
    }

    /** Decodes the `{ "error": { "code": ..., "message": ... } }` envelope into an [ApprovalException]. */
    private fun parseError(status: Int, body: String): ApprovalException = try {
        val env = enrollJson.decodeFromString(ErrorEnvelope.serializer(), body)
        // A blank server message falls back to "request failed".
        ApprovalException(status, env.error.code, env.error.message.ifBlank { "request failed" })
    } catch (_: Exception) {
        // A body that is not an error envelope, such as HTML, becomes code "unknown" with the raw
        // text; an empty body becomes "HTTP 503" for a 503.
        ApprovalException(status, "unknown", body.ifBlank { "HTTP $status" })
    }

    companion object {
        fun challengePath(txID: String) = "/transactions/$txID/challenge"
        fun approvePath(txID: String) = "/transactions/$txID/approve"
        fun rejectPath(txID: String) = "/transactions/$txID/reject"

        /**
         * Builds URLs the same way send does, with the base trimmed of trailing slashes.
         */
        fun resolve(baseUrl: String, path: String): String = baseUrl.trimEnd('/') + path

        /**
         * A malformed challenge throws from the decoder, not as an ApprovalException.
         */
        fun decodeChallenge(json: String): ApprovalChallenge =
            enrollJson.decodeFromString(DataEnvelope.serializer(ChallengeDto.serializer()), json).data.toModel()
    }
}
