package com.soldedor.optitor.cosigner.securelement

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Biometric-strong prompt that authorizes a [Cipher] through a
 * `BiometricPrompt.CryptoObject` and returns the authorized cipher.
 *
 * Failure mapping:
 *  - BIOMETRIC_STRONG with a "Cancel" negative button, no device credential.
 *  - [BiometricAuthError] is thrown with the framework error code.
 */
class BiometricCryptoAuthorizer(
    private val activity: FragmentActivity,
) : CryptoAuthorizer {

    /**
     * Resumes only on success or error. A non-matching biometric leaves the prompt open for
     * another try. Coroutine cancellation does not dismiss the prompt here.
     */
    override suspend fun authorize(cipher: Cipher, reason: String): Cipher =
        // BiometricPrompt must be shown from the main thread; callers may run on a socket or IO thread.
        withContext(Dispatchers.Main) { suspendCancellableCoroutine { cont ->
            val executor = ContextCompat.getMainExecutor(activity)
            val prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult,
                    ) {
                        // A success without a cipher is reported as an error instead of handing
                        // back an unauthorized cipher.
                        val authed = result.cryptoObject?.cipher
                        if (authed != null) {
                            cont.resume(authed)
                        } else {
                            cont.resumeWithException(IllegalStateException("no cipher in CryptoObject"))
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Covers user cancel (negative button), lockout and hardware errors. The
                        // caller tells them apart by code.
                        cont.resumeWithException(BiometricAuthError(errorCode, errString.toString()))
                    }
                },
            )

            // BiometricPrompt rejects a BIOMETRIC_STRONG-only prompt that has no negative button
            // text, so "Cancel" must stay.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Co-signer")
                .setSubtitle(reason)
                // BIOMETRIC_STRONG with a negative button; no device-credential fallback.
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()

            // The prompt is bound to the cipher through the CryptoObject.
            prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        } }
}
