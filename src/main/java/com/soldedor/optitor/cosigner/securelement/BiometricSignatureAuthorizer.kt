/*
 * Shows a biometric prompt that unlocks the given java.security.Signature for one use and suspends
 * the caller until the prompt ends. The signature is wrapped in a CryptoObject and passed to
 * authenticate. On success, the coroutine resumes with the signature read back from the
 * authentication result. On a terminal error, it resumes with BiometricAuthError.
 */
package com.soldedor.optitor.cosigner.securelement

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.Signature
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The production authorizer: a [BiometricPrompt] bound to a [FragmentActivity]. [reason] becomes
 * the prompt subtitle, so the user sees what they are authorizing.
 */
class BiometricSignatureAuthorizer(private val activity: FragmentActivity) : SignatureAuthorizer {

    /**
     * Pressing the negative "Cancel" button ends the prompt through onAuthenticationError, so the
     * caller sees a BiometricAuthError carrying that error code, not a normal return.
     */
    override suspend fun authorize(signature: Signature, reason: String): Signature =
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
                        // The signature handed back is the one inside the result's CryptoObject.
                        // If the result has no CryptoObject or no signature, the call fails with
                        // IllegalStateException.
                        val signed = result.cryptoObject?.signature
                        if (signed != null) {
                            cont.resume(signed)
                        } else {
                            cont.resumeWithException(
                                IllegalStateException("no signature in CryptoObject"),
                            )
                        }
                    }

                    // onAuthenticationFailed is not overridden. A rejected biometric leaves the
                    // prompt open and the coroutine waiting, and only terminal errors reach this
                    // callback.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        cont.resumeWithException(BiometricAuthError(errorCode, errString.toString()))
                    }
                },
            )
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Co-signer")
                .setSubtitle(reason)
                .setNegativeButtonText("Cancel")
                // Strong (class 3) biometric only.
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG,
                )
                .build()
            // Wrapping the signature in a CryptoObject binds this authentication to that one
            // Signature instance.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
        } }
}
