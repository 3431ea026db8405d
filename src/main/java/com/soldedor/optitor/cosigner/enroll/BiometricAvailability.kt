package com.soldedor.optitor.cosigner.enroll

/** Whether a strong biometric can authenticate on this device. */
interface BiometricAvailability {
    fun isStrongBiometricEnrolled(): Boolean
}
