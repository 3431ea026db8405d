/*
 * Renders WakeContent inside OptitorTheme, passing its arguments through unchanged.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.push.WakePayload

@Composable
internal fun MainActivity.WakeThemeContent(
    startApproval: Boolean,
    deviceId: String?,
    wakePayload: WakePayload,
) {
    // WakeContent dereferences the nullable deviceId only when startApproval is true.
    OptitorTheme { WakeContent(startApproval, deviceId, wakePayload) }
}
