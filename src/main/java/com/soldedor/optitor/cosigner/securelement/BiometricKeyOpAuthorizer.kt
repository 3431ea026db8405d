package com.soldedor.optitor.cosigner.securelement

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Biometric-strong user-presence gate for the wrapping-key agreement. A plain
 * biometric prompt (NOT CryptoObject-bound — the wrapping key is gated by its
 * `setUserAuthenticationRequired` auth window). Failure mapping mirrors
 * [BiometricCryptoAuthorizer].
 */
class BiometricKeyOpAuthorizer(
    private val activity: FragmentActivity,
) : KeyOpAuthorizer {

    /**
     * Success only starts the wrapping key's time-bound auth window. The key operation must follow
     * within authWindowSeconds.
     */
    override suspend fun authorize(reason: String): Unit =
        // BiometricPrompt must be shown from the main thread; callers may run on a socket or IO thread.
        withContext(Dispatchers.Main) { suspendCancellableCoroutine { cont ->
            val executor = ContextCompat.getMainExecutor(activity)
            val prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // The result carries no CryptoObject. Keystore records the auth time itself.
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult,
                    ) = cont.resume(Unit)

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        cont.resumeWithException(BiometricAuthError(errorCode, errString.toString()))
                    }
                },
            )
            // Without device credentials, BiometricPrompt requires the negative button text set
            // below.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Co-signer")
                .setSubtitle(reason)
                .setNegativeButtonText("Cancel")
                // Class-3 biometric only — no device-credential (PIN/pattern)
                // fallback. The wrapping key pins AUTH_BIOMETRIC_STRONG to match.
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
            // No CryptoObject here: a time-bound key is unlocked by any recent strong biometric
            // auth.
            prompt.authenticate(promptInfo)
        } }
}
