package app.core.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top-level so only one store exists per file; renaming the file leaves earlier data unread.
 */
private val Context.secureSessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "secure_session_v1",
)
