package com.soldedor.optitor.cosigner.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The session id read from a refresh start spec. */
@Serializable
internal data class RefreshStartSpecId(
    @SerialName("session_id") val sessionId: String = "",
)
