/*
 * Holds a session start message decoded with kotlinx.serialization; SerialName maps snake_case
 * JSON keys onto camelCase properties.
 */
package com.soldedor.optitor.cosigner.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, leaving that field 0 or
 * empty rather than failing.
 */
@Serializable
internal data class SessionStartPayload(
    val v: Int = 0,
    @SerialName("slot_party_id") val slotPartyId: String = "",
    @SerialName("refresh_start_session_json") val refreshStartSessionJson: String = "",
    @SerialName("recovery_key_fp") val recoveryKeyFp: String = "",
    @SerialName("recovery_public_key_spki_b64") val recoveryPublicKeySpkiB64: String = "",
    @SerialName("mpc_key_id") val mpcKeyId: String = "",
    @SerialName("signer_node_id") val signerNodeId: String = "",
    val threshold: Int = 0,
    val parties: Int = 0,
    @SerialName("new_epoch") val newEpoch: Int = 0,
)
