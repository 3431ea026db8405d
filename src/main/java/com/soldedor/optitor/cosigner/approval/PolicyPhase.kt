package com.soldedor.optitor.cosigner.approval

/** The lifecycle phase of the policy-activation review. */
sealed interface PolicyPhase {
    /** The review is being loaded. */
    data object Loading : PolicyPhase

    /** The review is on screen and ready for a decision. */
    data object Loaded : PolicyPhase

    /** An approval for [policyId] is in progress. */
    data class Working(val policyId: String) : PolicyPhase

    /** [policyId] was approved. */
    data class Approved(val policyId: String) : PolicyPhase

    /** The review could not be loaded or submitted. */
    data class Failed(val message: String) : PolicyPhase
}
