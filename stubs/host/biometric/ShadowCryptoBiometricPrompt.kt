// STAND-IN for the phone's biometric hardware handing the unlocked CryptoObject back: on a phone a
// successful prompt returns the Signature / Cipher it was given (androidx.biometric passes the
// framework result's CryptoObject on to the app). Robolectric's ShadowBiometricPrompt reports
// success with a null CryptoObject; this shadow keeps everything of it (tests still call
// ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() etc.) and only puts the
// prompt's CryptoObject into the success result.
// Register: robolectric.properties `shadows=biometric.ShadowCryptoBiometricPrompt`.
package biometric

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt

@Implements(BiometricPrompt::class, minSdk = 30, isInAndroidSdk = false)
open class ShadowCryptoBiometricPrompt : ShadowBiometricPrompt() {

    @Filter(order = Filter.Order.AFTER)
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(crypto, result.authenticationType),
                )

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                callback.onAuthenticationError(errorCode, errString)

            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()

            override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) =
                callback.onAuthenticationHelp(helpCode, helpString)
        })
    }
}
