/*
 * Holds one policy rule as kotlinx-serializable data, where priority, name and action are required
 * and every other field is optional with a null default.
 */
package com.soldedor.optitor.cosigner.approval

import kotlinx.serialization.Serializable

/**
 * minAmount and maxAmount are kept as strings, and nothing here parses or checks them.
 */
@Serializable
data class PolicyRule(
    val priority: Int,
    val name: String,
    val operation: String? = null,
    val asset: String? = null,
    val chainId: Long? = null,
    val amountScope: String? = null,
    val periodSec: Int? = null,
    val amountCurrency: String? = null,
    val minAmount: String? = null,
    val maxAmount: String? = null,
    val srcVaultId: String? = null,
    val dstAddressType: String? = null,
    val action: String,
    val authLogic: String? = null,
    val allowInitiatorAsApprover: Boolean? = null,
    val authGroups: List<PolicyAuthGroup>? = null,
)
