/*
 * Builds the withdrawal queue view model around an HTTP client that takes its tokens from
 * tokenStore. Its onUnauthorized hook clears the store and mints a new token, and mint errors go
 * to tokenError.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.soldedor.optitor.cosigner.approval.HttpWithdrawalQueueClient
import com.soldedor.optitor.cosigner.approval.WithdrawalQueueViewModel
import com.soldedor.optitor.cosigner.auth.AccessTokenStore

class WithdrawalApprovalsHostFactory(
    private val baseUrl: String,
    private val tokenStore: AccessTokenStore,
    private val deviceId: String,
    private val activity: MainActivity,
    private val tokenError: MutableState<String?>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The lambda reads the store on each call, so a token minted after onUnauthorized is
        // picked up.
        val queueClient =
            HttpWithdrawalQueueClient(
                baseUrl = baseUrl,
                accessTokenProvider = { fetchAccessToken(tokenStore) },
            )
        // modelClass is ignored, so the unchecked cast holds only when WithdrawalQueueViewModel is
        // requested.
        @Suppress("UNCHECKED_CAST")
        return WithdrawalQueueViewModel(
            client = queueClient,
            onUnauthorized = { clearAndMint(tokenStore, deviceId, activity, baseUrl, tokenError) },
        ) as T
    }
}
