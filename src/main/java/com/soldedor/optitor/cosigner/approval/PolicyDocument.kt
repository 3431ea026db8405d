/*
 * Serializable policy record holding organization and policy ids, a numeric version and its rules.
 */
package com.soldedor.optitor.cosigner.approval

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ids use snake_case serial names; a missing rules field decodes as an empty list.
 */
@Serializable
data class PolicyDocument(
    @SerialName("org_id") val orgId: String,
    @SerialName("policy_id") val policyId: String,
    val version: Long,
    val rules: List<PolicyRule> = emptyList()
)
