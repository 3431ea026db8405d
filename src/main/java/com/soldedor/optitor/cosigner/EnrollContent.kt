/*
 * Shows the home screen when a device id exists, otherwise enrollment.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.EnrollContent(deviceId: String?, hasShare: Boolean) {
    if (deviceId != null) HomeHost(deviceId, hasShare) else EnrollmentHost()
}
