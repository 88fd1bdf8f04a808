/*
 * Holds one heading and body string pair as an immutable value with structural equality.
 */
package com.zenlelix.mobile.ui.home

data class UserAgreementItem(
    val heading: String,
    val body: String,
)
