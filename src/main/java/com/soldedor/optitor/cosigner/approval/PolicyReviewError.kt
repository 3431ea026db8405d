/*
 * Lists why PolicyReview refuses to sign; PolicyReviewException adopts each entry's message as its
 * own exception message.
 */
package com.soldedor.optitor.cosigner.approval

/** Distinct reasons a policy fails verification before signing. */
enum class PolicyReviewError(val message: String) {
    /**
     * Raised only after the document and digest both parse, when the recomputed digest differs
     * from the server's.
     */
    DigestMismatch("The policy the server asked you to sign does not match the rules shown. Nothing was signed."),
    MalformedDigest("The server sent an unreadable signing digest. Nothing was signed."),
    MalformedDocument("The policy document could not be read. Nothing was signed."),
    DocumentMismatch("The policy document does not match the version being approved. Nothing was signed."),
}
