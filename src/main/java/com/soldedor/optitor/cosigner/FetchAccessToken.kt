/*
 * Reads the store's current access token, or null.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.auth.AccessTokenStore

internal suspend fun fetchAccessToken(tokenStore: AccessTokenStore): String? = tokenStore.accessToken()
