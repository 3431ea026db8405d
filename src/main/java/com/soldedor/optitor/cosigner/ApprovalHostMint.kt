package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import com.soldedor.optitor.cosigner.auth.AccessTokenStore
import com.soldedor.optitor.cosigner.auth.DeviceSessionMint
import com.soldedor.optitor.cosigner.auth.HttpDeviceSessionClient
import com.soldedor.optitor.cosigner.push.PushTokens
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.BiometricSignatureAuthorizer

/**
 * Mints a device session over this device's biometric-gated approver key and stores the resulting token.
 * On failure the error message is shown instead.
 */
suspend fun approvalHostMint(
    deviceId: String,
    activity: MainActivity,
    baseUrl: String,
    tokenStore: AccessTokenStore,
    mintError: MutableState<String?>,
    minted: MutableState<Boolean>,
) {
    // Cleared first so a retry does not keep showing the previous failure while the new mint runs.
    mintError.value = null
    try {
        val approver = AndroidApproverKeyStore()
        val signatureAuthorizer = BiometricSignatureAuthorizer(activity)
        val client = HttpDeviceSessionClient(baseUrl)
        val token = DeviceSessionMint.mint(deviceId, approver, signatureAuthorizer, client)
        tokenStore.save(token, "")
        // Set only after the token is saved, so minted is never true without a stored token.
        minted.value = true
        // With a session in place, try to register this device for push.
        PushTokens.registerIfPossible(activity, deviceId)
    } catch (e: Exception) {
        // Exceptions without a message still show this fixed fallback text.
        mintError.value = e.message ?: "Couldn't authorize this device"
    }
}
