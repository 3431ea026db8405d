/*
 * Immutable enrollment state whose fields all have defaults, so a no-argument instance starts at
 * EnrollPhase.Idle with every nullable detail unset.
 */
package com.soldedor.optitor.cosigner.enroll

data class EnrollUiState(
    val phase: EnrollPhase = EnrollPhase.Idle,
    val checklist: ChecklistState = ChecklistState(),
    val partyIdHex: String? = null,
    val deviceIdShort: String? = null,
    val device: DeviceView? = null,
    val message: String? = null,
)
