/*
 * Sends device-enrollment and device-list requests as JSON over HTTP on the IO dispatcher. Both
 * calls go through send, which opens a connection, adds a bearer token when one is available,
 * writes any body and returns the status code with the response text. A non-2xx code becomes an
 * EnrollException through parseEnrollError, while a 2xx body is decoded from its data envelope
 * with enrollJson.
 */
package com.soldedor.optitor.cosigner.enroll

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * HttpURLConnection [EnrollClient]. When the [TokenProvider] yields no token the
 * request is sent without an `Authorization` header.
 */
class HttpEnrollClient(baseUrl: String, private val tokenProvider: TokenProvider) : EnrollClient {

    private val base = baseUrl.trimEnd('/')

    override suspend fun enroll(request: EnrollRequest): DeviceView = withContext(Dispatchers.IO) {
        val (code, body) = send("POST", "/devices/enroll", enrollJson.encodeToString(request))
        // The status is checked first, so an error body is never handed to the envelope decoder.
        if (code !in 200..299) throw parseError(code, body)
        enrollJson.decodeFromString<DataEnvelope<DeviceView>>(body).data
    }

    override suspend fun listDevices(): List<DeviceView> = withContext(Dispatchers.IO) {
        val (code, body) = send("GET", "/devices", null)
        if (code !in 200..299) throw parseError(code, body)
        enrollJson.decodeFromString<ListEnvelope<DeviceView>>(body).data
    }

    override suspend fun requestActivation(deviceId: String): Nothing =
        throw UnsupportedOperationException(
            "requestActivation (admin-quorum + X-MFA-Token) is not built in this app"
        )

    private fun send(method: String, path: String, jsonBody: String?): Pair<Int, String> {
        val url = URL(base + path)
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept", "application/json")
        // The token is fetched again for every request.
        tokenProvider.bearerToken()?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.connectTimeout = 20_000
        c.readTimeout = 20_000
        if (jsonBody != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
        }
        try {
            if (jsonBody != null) {
                c.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // For non-2xx codes the body comes from errorStream, which can be null, so the text
            // falls back to an empty body.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to text
        } finally {
            // Disconnecting in finally also runs when the write or the read throws.
            c.disconnect()
        }
    }

    private fun parseError(code: Int, body: String): EnrollException = parseEnrollError(code, body)
}
