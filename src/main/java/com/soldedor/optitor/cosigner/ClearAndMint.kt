package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import com.soldedor.optitor.cosigner.auth.AccessTokenStore

// Drops the cached token and mints a fresh one.
internal suspend fun clearAndMint(
    tokenStore: AccessTokenStore,
    deviceId: String,
    activity: MainActivity,
    baseUrl: String,
    mintError: MutableState<String?>,
): Boolean {
    // Clearing first keeps the old token out of the store even when minting fails.
    tokenStore.clear()
    return MainActivity.mintWithdrawal(deviceId, activity, baseUrl, tokenStore, mintError)
}
