package com.soldedor.optitor.cosigner.securelement

/**
 * Biometric prompt error. Carries the framework `BiometricPrompt.ERROR_*` [code].
 */
class BiometricAuthError(val code: Int, message: String) : Exception(message)
