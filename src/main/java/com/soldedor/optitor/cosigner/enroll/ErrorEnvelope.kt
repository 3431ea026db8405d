package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/** The `{"error":{…}}` body. */
@Serializable
data class ErrorEnvelope(val error: ApiError)
