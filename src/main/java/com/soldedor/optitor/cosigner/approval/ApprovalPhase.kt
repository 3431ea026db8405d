/*
 * Names the phases an approval moves through, from loading to its outcome.
 */
package com.soldedor.optitor.cosigner.approval

enum class ApprovalPhase { Loading, Ready, Submitting, Approved, Rejected, Failed }
