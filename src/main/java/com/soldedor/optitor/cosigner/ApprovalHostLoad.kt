package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.approval.ApprovalViewModel

/** Starts loading the approvals shown by the approval host. */
suspend fun approvalHostLoad(vm: ApprovalViewModel) = vm.load()
