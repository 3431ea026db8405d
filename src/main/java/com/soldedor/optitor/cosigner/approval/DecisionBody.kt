/*
 * Serializes under its camelCase property names; integrityAssertion may be null.
 */
package com.soldedor.optitor.cosigner.approval

import kotlinx.serialization.Serializable

@Serializable
internal data class DecisionBody(
    val deviceId: String,
    val signature: String,
    val integrityAssertion: String?,
)
