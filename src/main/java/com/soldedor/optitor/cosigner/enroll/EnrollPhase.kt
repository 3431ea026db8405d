package com.soldedor.optitor.cosigner.enroll

/** Phases of device enrollment. */
public enum class EnrollPhase {
    Idle,

    Running,

    Enrolled,

    Error,

    /**
     * Separate from Error, so an exhaustive when must handle both biometric phases.
     */
    BiometricUnavailable,

    BiometricInvalidated,
}
