package com.soldedor.optitor.cosigner.session

/**
 * Lifecycle phases of the chained slot-restore activation flow.
 */
enum class ActivationPhase {
    /**
     * Ordinals follow declaration order; inserting or reordering entries shifts them.
     */
    Idle,

    Connecting,

    Adopting,

    Refreshing,

    BackingUp,

    /** Happy-path terminal phase. */
    Activated,

    Failed,
}
