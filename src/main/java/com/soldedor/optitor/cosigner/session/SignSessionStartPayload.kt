/*
 * Serializable session, key, node and transaction identifiers; every field has a default, so
 * decoding tolerates absent keys.
 */
package com.soldedor.optitor.cosigner.session

import kotlinx.serialization.Serializable

@Serializable
internal data class SignSessionStartPayload(
    val v: Int = 0,
    val slot_party_id: String = "",
    val sign_start_session_json: String = "",
    val mpc_key_id: String = "",
    val signer_node_id: String = "",
    val tx_id: String = "",
)
