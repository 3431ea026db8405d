package com.soldedor.optitor.cosigner.approval

import kotlinx.serialization.Serializable

/**
 * A withdrawal awaiting co-signer approval, which may be from another device.
 *
 * `initiatedByMe` = this device initiated the withdrawal. `decided` = this device
 * has already approved.
 */
@Serializable
data class PendingWithdrawal(
    val id: String,
    val operation: String = "withdrawal",
    val chainId: Long = 0,
    val assetSymbol: String = "",
    val amount: String = "",
    val toAddress: String = "",
    val dstAddressType: String = "",
    val createdAt: String = "",
    val initiatedByMe: Boolean = false,
    val canApprove: Boolean = false,
    val decided: Boolean = false,
)
