/*
 * Enumerates two legal documents, each pairing the title shown for its entry with the raw resource
 * ID that holds its text.
 */
package com.zenlelix.mobile.ui.legal

import androidx.annotation.RawRes
import com.zenlelix.mobile.R

internal enum class LegalDocument(
    val entryTitle: String,
    @RawRes val resourceId: Int,
) {
    UserAgreement(
        entryTitle = "用户协议",
        resourceId = R.raw.zenlelix_user_agreement,
    ),
    PrivacyPolicy(
        entryTitle = "隐私政策",
        resourceId = R.raw.zenlelix_privacy_policy,
    ),
}
