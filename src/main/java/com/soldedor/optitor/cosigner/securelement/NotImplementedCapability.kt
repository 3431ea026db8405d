package com.soldedor.optitor.cosigner.securelement

/**
 * Raised for capabilities that are not built.
 */
class NotImplementedCapability(feature: String) :
    UnsupportedOperationException("$feature is a capability not built in this app")
