/*
 * Fetches the pending withdrawal approval queue with an HTTP GET and decodes the list from a data
 * envelope. Blocking connection work runs on the IO dispatcher and returns a status code plus body
 * text. Any non-2xx status is turned into an ApprovalException instead of being decoded.
 */
package com.soldedor.optitor.cosigner.approval

import com.soldedor.optitor.cosigner.enroll.DataEnvelope
import com.soldedor.optitor.cosigner.enroll.ErrorEnvelope
import com.soldedor.optitor.cosigner.enroll.enrollJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

class HttpWithdrawalQueueClient(
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String?,
) : WithdrawalQueueClient {

    /**
     * Trailing slashes are removed so a base ending in "/" joins the path without a double slash.
     */
    private val base: String = baseUrl.trimEnd('/')

    override suspend fun fetchQueue(): List<PendingWithdrawal> {
        // The token is fetched before switching dispatchers; null means no Authorization header is
        // sent.
        val token = accessTokenProvider()
        val (code, body) = withContext(Dispatchers.IO) {
            val conn = (URL("$base/transactions/approval_queue").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 20_000
                readTimeout = 20_000
            }
            try {
                val c = conn.responseCode
                // Error statuses are read from errorStream; a null stream leaves the body empty.
                val raw = (if (c in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                c to raw
            } finally {
                // Runs even when reading throws, so the connection is always released.
                conn.disconnect()
            }
        }
        if (code !in 200..299) throw parseError(code, body)
        return enrollJson.decodeFromString(
            DataEnvelope.serializer(ListSerializer(PendingWithdrawal.serializer())),
            body,
        ).data
    }

    private fun parseError(code: Int, body: String): ApprovalException =
        try {
            val e = enrollJson.decodeFromString(ErrorEnvelope.serializer(), body)
            // A blank server message becomes "request failed".
            ApprovalException(code, e.error.code, e.error.message.ifBlank { "request failed" })
        } catch (_: Exception) {
            // Bodies that aren't an error envelope keep the raw text; an empty body on 503 gives
            // "HTTP 503".
            ApprovalException(code, "unknown", body.ifBlank { "HTTP $code" })
        }
}
