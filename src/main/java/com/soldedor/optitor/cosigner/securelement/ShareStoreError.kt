package com.soldedor.optitor.cosigner.securelement

/**
 * Failure modes the [ShareStore] surface raises.
 */
sealed class ShareStoreError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The wrapping key was invalidated by a biometric enrollment change. */
    class BiometricInvalidated(cause: Throwable? = null) :
        ShareStoreError("wrapping key invalidated by biometric enrollment change", cause)

    /** Catch-all for any other seal/unseal failure. */
    class SealFailed(message: String, cause: Throwable? = null) :
        ShareStoreError(message, cause)
}
