package com.soldedor.optitor.cosigner.approval

import kotlinx.serialization.Serializable

/**
 * 审批组
 * @param threshold 达到审批通过所需的最少人数
 * @param userIds 直接指定的用户ID列表
 * @param groupIds 指定的组ID列表
 */
@Serializable
data class PolicyAuthGroup(
    val threshold: Int,
    val userIds: List<String>? = null,
    val groupIds: List<String>? = null
)
