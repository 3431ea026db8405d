package com.soldedor.optitor.cosigner.enroll

/** Enrollment checklist flags, all false at the start. */
data class ChecklistState(
    val biometricReady: Boolean = false,
    val keyAttested: Boolean = false,
    val shareSealed: Boolean = false,
    val enrolled: Boolean = false,
)
