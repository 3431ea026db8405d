package com.soldedor.optitor.cosigner.securelement

/** Wire constants shared with the slot-restore protocol. */
internal object WireConstantsBridge {
    /** HKDF info prefix for slot restore. */
    const val HKDF_PREFIX: String = "optitor-g5-slot-restore-v1"
}
