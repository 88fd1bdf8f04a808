/*
 * Groups an ordered list of UserAgreementItem values under an id and title, compared by value as a
 * data class.
 */
package com.zenlelix.mobile.ui.home

data class UserAgreementSection(
    val id: String,
    val title: String,
    val items: List<UserAgreementItem>
)
