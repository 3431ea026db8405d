/*
 * Maps snake_case JSON keys onto camelCase properties through SerialName, and keeps amount, nonce
 * and expiry as unparsed strings.
 */
package com.soldedor.optitor.cosigner.approval

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of an approval challenge; [toModel] converts it to an [ApprovalChallenge].
 */
@Serializable
internal data class ChallengeDto(
    @SerialName("tx_id") val txId: String,
    @SerialName("chain_id") val chainId: Long,
    val asset: String,
    @SerialName("amount_base_units") val amountBaseUnits: String,
    @SerialName("to_address") val toAddress: String,
    @SerialName("from_vault") val fromVault: String,
    @SerialName("policy_version") val policyVersion: Long,
    val nonce: String,
    @SerialName("expires_at") val expiresAt: String,
    val domain: String,
) {
    /**
     * Arguments go by position, so this order must match the ApprovalChallenge constructor;
     * reordering neighbours of the same type would swap them silently.
     */
    fun toModel() = ApprovalChallenge(
        txId, chainId, asset, amountBaseUnits, toAddress, fromVault, policyVersion, nonce, expiresAt, domain,
    )
}
