package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/** The `{"code","message"}` inside an [ErrorEnvelope]. */
@Serializable
data class ApiError(val code: String, val message: String = "")
