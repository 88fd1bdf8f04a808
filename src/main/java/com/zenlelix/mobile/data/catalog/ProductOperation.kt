/*
 * Lists the product operations, each carrying its string value.
 */
package com.zenlelix.mobile.data.catalog

enum class ProductOperation(
    val value: String,
) {
    Separate("separate"),
    Denoise("denoise"),
    Midi("midi"),
}
