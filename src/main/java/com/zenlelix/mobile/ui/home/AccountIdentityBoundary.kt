/*
 * Maps auth status to Account or Guest, and asks for a history reset only when both scopes are
 * known and differ, so a transition from or to Unknown never clears history.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.AuthStatusDto

object AccountIdentityBoundary {
    fun scopeFor(status: AuthStatusDto): AccountIdentityScope =
        if (status.authenticated) AccountIdentityScope.Account else AccountIdentityScope.Guest

    fun shouldResetHistory(
        previous: AccountIdentityScope,
        next: AccountIdentityScope,
    ): Boolean =
        previous != AccountIdentityScope.Unknown &&
            next != AccountIdentityScope.Unknown &&
            previous != next
}
