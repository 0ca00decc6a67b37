package pl.ralvilix.mors.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process; renaming "mors_settings" leaves earlier stored
 * settings unread.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "mors_settings")
