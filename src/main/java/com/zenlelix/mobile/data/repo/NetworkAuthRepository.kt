/*
 * Implements AuthRepository by passing status loading and logout directly to the API client.
 */
package com.zenlelix.mobile.data.repo

import com.zenlelix.mobile.data.api.ZenlelixApiClient
import com.zenlelix.mobile.data.api.dto.AuthStatusDto

class NetworkAuthRepository(
    private val api: ZenlelixApiClient,
) : AuthRepository {
    override suspend fun loadStatus(): AuthStatusDto = api.getAuthStatus()

    override suspend fun logout() {
        api.logout()
    }
}
