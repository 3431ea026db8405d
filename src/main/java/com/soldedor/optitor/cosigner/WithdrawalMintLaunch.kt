package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import com.soldedor.optitor.cosigner.auth.AccessTokenStore

// Clears the previous error, then records whether minting an access token succeeded.
internal suspend fun withdrawalMintLaunch(
    mintError: MutableState<String?>,
    deviceId: String,
    activity: MainActivity,
    baseUrl: String,
    tokenStore: AccessTokenStore,
    minted: MutableState<Boolean>,
) {
    // mintError is passed to the mint call so it can record its own failure after this reset.
    mintError.value = null
    minted.value = MainActivity.mintWithdrawal(deviceId, activity, baseUrl, tokenStore, mintError)
}
