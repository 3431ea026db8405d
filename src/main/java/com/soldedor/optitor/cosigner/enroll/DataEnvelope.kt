package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/** Generic `{"data":…}` envelope. */
@Serializable
data class DataEnvelope<T>(val data: T)
