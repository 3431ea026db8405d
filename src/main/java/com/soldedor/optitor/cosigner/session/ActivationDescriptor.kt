package com.soldedor.optitor.cosigner.session

/**
 * Inputs for the chained slot-restore activation flow.
 */
data class ActivationDescriptor(
    /** Raw bytes of the refresh-start session JSON. */
    val refreshStartSessionJson: ByteArray,

    /** Party id of the slot. */
    val slotPartyId: String,

    /** Fingerprint of the pinned recovery key. */
    val pinnedRecoveryKeyFp: String,

    /** Standard base64 SPKI of the recovery public key. */
    val recoveryPublicKeySpkiB64: String,

    /** MPC key id. */
    val mpcKeyId: String,

    /** The slot's signer-node id. */
    val signerNodeId: String,

    /** Signing threshold. */
    val threshold: Int,

    /** Party count. */
    val parties: Int,

    /** Epoch after the refresh. */
    val newEpoch: Int,
)
