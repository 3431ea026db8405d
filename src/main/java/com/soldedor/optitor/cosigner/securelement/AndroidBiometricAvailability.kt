package com.soldedor.optitor.cosigner.securelement

import androidx.biometric.BiometricManager
import androidx.fragment.app.FragmentActivity
import com.soldedor.optitor.cosigner.enroll.BiometricAvailability

/**
 * Real [BiometricAvailability] backed by `BiometricManager`. Requires the hosting
 * [FragmentActivity]. Answers whether a `BIOMETRIC_STRONG` authentication can run.
 */
class AndroidBiometricAvailability(
    private val activity: FragmentActivity,
) : BiometricAvailability {
    override fun isStrongBiometricEnrolled(): Boolean {
        val status = BiometricManager.from(activity).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
        )
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled,
        // reports false.
        return status == BiometricManager.BIOMETRIC_SUCCESS
    }
}
