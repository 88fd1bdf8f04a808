package com.zenlelix.mobile.ui.home

/**
 * Returns the previous instance when equal, so reference checks see no change.
 */
private fun <T> T.preserveIdentityOf(previous: T): T {
  return if (this == previous) previous else this
}
