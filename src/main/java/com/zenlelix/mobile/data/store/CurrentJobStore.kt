package com.zenlelix.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process. Renaming "workspace_state" abandons the existing
 * file.
 */
private val Context.workspaceDataStore by preferencesDataStore(name = "workspace_state")
