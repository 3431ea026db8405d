package com.soldedor.optitor.cosigner.enroll

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads this device's status from `GET {base}/devices/{id}` → `{ data: DeviceView }`.
 * No auth header is sent. A non-2xx reply throws [DeviceStatusException].
 */
class DeviceStatusClient(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')

    /** The server's status string for [deviceId], e.g. [DeviceStatus.ACTIVE]. */
    suspend fun fetchStatus(deviceId: String): String = withContext(Dispatchers.IO) {
        val conn = URL("$base/devices/$deviceId").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw DeviceStatusException(code, text.ifBlank { "HTTP $code" })
            enrollJson.decodeFromString(DataEnvelope.serializer(DeviceView.serializer()), text).data.status
        } finally {
            conn.disconnect()
        }
    }
}
