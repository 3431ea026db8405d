package com.soldedor.optitor.cosigner.pairing

import kotlinx.serialization.Serializable

// 配对回包：baseURL + pairingToken + 身份（org/user 可选）。
@Serializable
data class PairingPayload(
    val v: Int,
    val baseURL: String,
    val pairingToken: String,
    val org: String? = null,
    val user: String? = null,
)
