/*
 * The three top-level home tabs; the flat HomeUiState constructor starts on Home.
 */
package com.zenlelix.mobile.ui.home

enum class HomeTab {
  Home,
  Tasks,
  Mine,
}
