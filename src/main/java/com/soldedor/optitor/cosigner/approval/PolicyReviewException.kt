package com.soldedor.optitor.cosigner.approval

/** Thrown when a policy's signing digest or document fails verification. */
class PolicyReviewException(val error: PolicyReviewError) : Exception(error.message)
