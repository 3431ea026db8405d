package com.soldedor.optitor.cosigner.approval

/** Error from the approval service, carrying the HTTP status and the error code. */
class ApprovalException(
    val statusCode: Int,
    val code: String,
    override val message: String,
) : Exception("HTTP $statusCode [$code]: $message")
