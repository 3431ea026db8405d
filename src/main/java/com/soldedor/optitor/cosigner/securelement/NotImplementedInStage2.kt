package com.soldedor.optitor.cosigner.securelement

/**
 * Raised for capabilities that are not built in Stage 2.
 */
class NotImplementedInStage2(feature: String) :
    UnsupportedOperationException("$feature is a Stage-4 capability, not built in Stage 2")
