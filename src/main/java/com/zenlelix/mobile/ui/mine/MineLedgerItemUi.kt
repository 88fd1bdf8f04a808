/*
 * Holds one display-ready ledger row with preformatted text and a tone.
 */
package com.zenlelix.mobile.ui.mine

data class MineLedgerItemUi(
    val id: String,
    val title: String,
    val timeLabel: String,
    val amountText: String,
    val tone: MineLedgerTone,
)
