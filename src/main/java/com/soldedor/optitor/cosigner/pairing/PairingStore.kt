/*
 * Holds pairing state: apply decodes a version-1 payload, saves baseURL to private preferences and
 * keeps the token and user only in memory, so after a process restart baseUrl survives while
 * token() returns null until apply runs again; reset clears all three.
 */
package com.soldedor.optitor.cosigner.pairing

import android.content.Context
import kotlinx.serialization.json.Json

// 绑定态：baseURL→SharedPreferences（持久）；pairingToken→仅内存（会话级）。
object PairingStore {
    private const val PREFS = "optitor.pairing"
    private const val KEY_BASE = "baseURL"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Volatile, so reads on other threads see the latest apply or reset.
     */
    @Volatile
    private var pairingToken: String? = null

    @Volatile
    var pairedUser: String? = null
        private set

    fun baseUrl(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE, null)

    fun token(): String? = pairingToken

    // 解析并落盘；非法/版本不符/字段为空返回 null。不在此处 toast。
    fun apply(ctx: Context, raw: String): PairingPayload? {
        // Malformed JSON or missing required fields return null before any state changes.
        val p = try { json.decodeFromString<PairingPayload>(raw) } catch (_: Exception) { return null }
        // A rejected payload leaves any earlier pairing untouched.
        if (p.v != 1 || p.pairingToken.isBlank() || p.baseURL.isBlank()) return null
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BASE, p.baseURL).apply()
        pairingToken = p.pairingToken
        pairedUser = p.user
        return p
    }

    fun reset(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_BASE).apply()
        pairingToken = null
        pairedUser = null
    }
}
