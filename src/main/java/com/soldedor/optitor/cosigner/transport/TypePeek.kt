/*
 * Serializable holder for a single type field, which decodes as empty when the input omits it.
 */
package com.soldedor.optitor.cosigner.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class TypePeek(
    val type: String = "",
)
