package com.soldedor.optitor.cosigner.enroll

/**
 * Enrollment failure carrying the HTTP status code and the error's
 * `code` and `message`.
 */
public class EnrollException(
    public val statusCode: Int,
    public val code: String,
    override val message: String,
) : Exception("HTTP $statusCode [$code]: $message")
