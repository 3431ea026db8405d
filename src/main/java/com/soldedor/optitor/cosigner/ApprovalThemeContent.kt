/*
 * Wraps approval routing in OptitorTheme, passing all four arguments through unchanged.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.push.ApprovalNotifications

@Composable
internal fun MainActivity.ApprovalThemeContent(
    approval: ApprovalNotifications.Approval,
    hasShare: Boolean,
    deviceId: String,
    onDone: (() -> Unit)? = null,
) {
    // ApprovalContent then chooses between the approval route and home inside the theme.
    OptitorTheme { ApprovalContent(approval, hasShare, deviceId, onDone) }
}
