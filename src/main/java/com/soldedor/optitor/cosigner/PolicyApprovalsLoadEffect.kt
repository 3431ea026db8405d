/*
 * Forwards straight to the policy-approval view model's load call.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.approval.PolicyApprovalViewModel

internal fun loadPolicyApprovals(vm: PolicyApprovalViewModel) {
    vm.load()
}
