/*
 * Authentication operations: load the current status and log out.
 */
package com.zenlelix.mobile.data.repo

import com.zenlelix.mobile.data.api.dto.AuthStatusDto

interface AuthRepository {
    suspend fun loadStatus(): AuthStatusDto
    suspend fun logout()
}
