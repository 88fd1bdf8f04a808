/*
 * Lists the three tones a ledger row can take.
 */
package com.zenlelix.mobile.ui.mine

enum class MineLedgerTone {
    Credit,
    Debit,
    Neutral,
}
