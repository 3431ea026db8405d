/*
 * Runs one token mint and writes its Boolean result into the minted Compose state.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState

import com.soldedor.optitor.cosigner.auth.AccessTokenStore

internal suspend fun runPolicyApprovalsLaunch(
    mintError: MutableState<String?>,
    deviceId: String,
    activity: MainActivity,
    baseUrl: String,
    tokenStore: AccessTokenStore,
    minted: MutableState<Boolean>,
) {
    // Cleared first so an error from an earlier attempt does not linger; mint receives mintError
    // and can set it again.
    mintError.value = null
    minted.value = mint(
        deviceId = deviceId,
        activity = activity,
        baseUrl = baseUrl,
        tokenStore = tokenStore,
        mintError = mintError,
    )
}
