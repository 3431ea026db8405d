package com.soldedor.optitor.cosigner.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the cosigner's access/refresh tokens across app launches.
 *
 * The tokens are stored in app-private SharedPreferences in plain text.
 */
class AccessTokenStore(private val appContext: Context) {
    /**
     * Fetched on every access rather than held in a field; Android returns the same instance per
     * file name within a process.
     */
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The cached access token, or null when none is held. */
    fun accessToken(): String? = prefs.getString(KEY_ACCESS, null)

    /** The cached refresh token, or null when none is held. */
    fun refreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    /** True when a non-blank access token is present. */
    fun hasToken(): Boolean = !accessToken().isNullOrBlank()

    /** Persist a freshly-issued access/refresh pair. */
    fun save(accessToken: String, refreshToken: String) {
        // Both tokens go in one edit, so readers never see a new access token next to the old
        // refresh token. apply() writes to disk asynchronously.
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .apply()
    }

    /** Forget both stored tokens. */
    fun clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    /**
     * Renaming the file or keys makes tokens saved under the old names unreadable.
     */
    companion object {
        private const val PREFS = "optitor.auth"
        private const val KEY_ACCESS = "accessToken"
        private const val KEY_REFRESH = "refreshToken"
    }
}
