/*
 * Hands a push wake payload to the signing view model's onWake handler.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.push.WakePayload
import com.soldedor.optitor.cosigner.session.SigningViewModel

internal fun deliverSigningWake(
    vm: SigningViewModel,
    wake: WakePayload,
) {
    vm.onWake(wake)
}
