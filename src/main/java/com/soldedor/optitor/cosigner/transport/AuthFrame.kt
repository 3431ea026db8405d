/*
 * Serializable frame of three required strings: type, deviceId and sig.
 */
package com.soldedor.optitor.cosigner.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthFrame(
    val type: String,
    val deviceId: String,
    val sig: String,
)
