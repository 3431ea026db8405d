/*
 * Renders EnrollContent inside OptitorTheme, passing the device id and share flag unchanged.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.design.OptitorTheme

@Composable
internal fun MainActivity.EnrollThemeContent(deviceId: String?, hasShare: Boolean) {
    OptitorTheme { EnrollContent(deviceId, hasShare) }
}
