package com.soldedor.optitor.cosigner

import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.push.ApprovalNotifications

@Composable
internal fun MainActivity.ApprovalContent(
    approval: ApprovalNotifications.Approval,
    hasShare: Boolean,
    deviceId: String,
    onDone: (() -> Unit)? = null,
) {
    // Transaction approvals with a share open the approval route; everything else goes Home.
    if (approval.kind == ApprovalNotifications.KIND_TRANSACTION && hasShare) {
        // Only "transaction" approvals route here, and only when a share exists.
        ApprovalHost(deviceId, approval.refId, onDone)
    } else {
        // Transactions without a share also land Home; policy approvals open only for "policy".
        HomeHost(deviceId, hasShare, openPolicyApprovals = approval.kind == ApprovalNotifications.KIND_POLICY)
    }
}
