package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/** Generic `{"data":[…]}` list envelope. */
@Serializable
data class ListEnvelope<T>(val data: List<T> = emptyList())
