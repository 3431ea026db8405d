package com.soldedor.optitor.cosigner.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.soldedor.optitor.cosigner.R
import com.soldedor.optitor.cosigner.auth.AccessTokenStore
import com.soldedor.optitor.cosigner.pairing.PairingStore
import com.soldedor.optitor.cosigner.securelement.FileDeviceIdStore
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Learns this device's FCM token from Firebase and POSTs it to the backend.
 *
 * It is best effort: [registerIfPossible] swallows every error and simply logs it. It
 * needs a device id and the stored access token.
 */
object PushTokens {
    private const val TAG = "CosignerPush"
    private const val PREFS = "cosigner.push"
    private const val KEY_REGISTERED = "registered_token"

    /**
     * Returns the current FCM token, or null when it cannot be obtained or Firebase is not
     * initialized. Never throws.
     */
    suspend fun fcmToken(): String? = try {
        // Exactly one listener fires, so the continuation resumes once, with the token or null.
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener {
                    Log.w(TAG, "fcm token unavailable: ${it.message}")
                    cont.resume(null)
                }
        }
    } catch (e: Exception) {
        Log.w(TAG, "firebase not initialized: ${e.message}")
        null
    }

    /**
     * Best-effort: fetch this device's FCM token and POST it to the backend under
     * [deviceId] with the stored access token. Skips if the same token is already
     * registered. All failures are swallowed.
     */
    fun registerIfPossible(context: Context, deviceId: String? = null) {
        // Holds the application context so the background work keeps no Activity alive.
        val app = context.applicationContext
        // Returns before any work runs. The scope is not kept, so a caller cannot wait for or
        // cancel the registration.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An explicit id wins over the stored one. With neither, nothing is sent.
                val deviceId = deviceId
                    ?: FileDeviceIdStore(app.filesDir).load()
                    ?: return@launch
                val session = AccessTokenStore(app).accessToken() ?: return@launch
                val token = fcmToken() ?: return@launch
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Skips only when the stored token equals the current one. The marker is written
                // after a 2xx, so a refused or failed attempt is sent again on the next call.
                if (prefs.getString(KEY_REGISTERED, null) == token) return@launch
                // A paired backend wins. Otherwise the URL comes from a string resource.
                val baseUrl = PairingStore.baseUrl(app) ?: app.getString(R.string.dev_backend_base_url)
                val status = register(baseUrl, deviceId, session, token)
                if (status in 200..299) {
                    // apply() writes asynchronously, so a process death right here can lose the
                    // marker and cause one extra POST later.
                    prefs.edit().putString(KEY_REGISTERED, token).apply()
                    Log.i(TAG, "push token registered")
                } else {
                    Log.w(TAG, "push token registration refused: HTTP $status")
                }
            } catch (e: Exception) {
                Log.w(TAG, "push token registration failed: ${e.message}")
            }
        }
    }

    /** Forget the "already registered" marker so the next registration is sent again. */
    fun forget(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * `POST {baseUrl}/devices/{deviceId}/push_token` with `Authorization: Bearer <session>`
     * and a body `{"pushToken": "<token>", "platform": "android"}`. Returns the HTTP
     * status. Throws on a transport error (the caller swallows it).
     */
    suspend fun register(baseUrl: String, deviceId: String, session: String, token: String): Int =
        withContext(Dispatchers.IO) {
            val url = URL("${baseUrl.trimEnd('/')}/devices/$deviceId/push_token")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $session")
                connectTimeout = 20_000
                readTimeout = 20_000
            }
            try {
                val body = """{"pushToken":${jsonString(token)},"platform":"android"}"""
                conn.outputStream.use { it.write(body.toByteArray()) }
                // A non-2xx status is returned as a number, not thrown. The caller decides what
                // counts as success.
                conn.responseCode
            } finally {
                // Runs even when writing the body throws.
                conn.disconnect()
            }
        }

    // Escape a token for a JSON string literal (only quote/backslash are escaped).
    private fun jsonString(value: String): String = buildString {
        append('"')
        // Example: a"b becomes "a\"b" with the surrounding quotes.
        for (c in value) {
            when (c) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> append(c)
            }
        }
        append('"')
    }
}
