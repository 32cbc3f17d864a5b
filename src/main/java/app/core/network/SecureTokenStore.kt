/*
 * Keeps the session's access and refresh tokens in a preferences DataStore, each passed through
 * KeystoreCipher before storage, alongside the accepted agreement version. The version is kept as
 * plain text. Each read, save and clear also updates a process-wide cache in the companion object,
 * shared by every instance. The non-suspending getters answer from that cache and block once on a
 * disk read if nothing has loaded it yet.
 */
package app.core.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Declared at top level so every instance built from any context shares one DataStore for this
 * file name.
 */
private val Context.secureSessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "secure_session_v1",
)

data class SessionTokens(val accessToken: String, val refreshToken: String)

/**
 * The session's tokens, encrypted with an AndroidKeyStore key in secure_session_v1, and the
 * agreement version accepted on this device. The tokens are also held in memory for the OkHttp
 * interceptors, which read them without suspending.
 */
class SecureTokenStore(context: Context) {
    private val dataStore = context.applicationContext.secureSessionDataStore
    private val cipher = KeystoreCipher(KEY_ALIAS)

    suspend fun read(): SessionTokens? {
        val preferences = dataStore.data.first()
        val access = preferences[ACCESS_TOKEN]?.let(cipher::decrypt)
        val refresh = preferences[REFRESH_TOKEN]?.let(cipher::decrypt)
        // Both tokens must be present; if either is missing the session counts as absent.
        val tokens = if (access != null && refresh != null) SessionTokens(access, refresh) else null
        // A null result is cached too, so later getters return null without touching disk.
        cached = tokens
        loaded = true
        return tokens
    }

    suspend fun save(tokens: SessionTokens) {
        dataStore.edit {
            it[ACCESS_TOKEN] = cipher.encrypt(tokens.accessToken)
            it[REFRESH_TOKEN] = cipher.encrypt(tokens.refreshToken)
        }
        cached = tokens
        loaded = true
    }

    suspend fun updateAccessToken(accessToken: String) {
        // Without a stored refresh token there is no session to update, so nothing is written.
        val refresh = currentRefreshToken() ?: return
        save(SessionTokens(accessToken, refresh))
    }

    suspend fun clear() {
        dataStore.edit {
            it.remove(ACCESS_TOKEN)
            it.remove(REFRESH_TOKEN)
        }
        cached = null
        loaded = true
    }

    fun currentAccessToken(): String? = current()?.accessToken

    fun currentRefreshToken(): String? = current()?.refreshToken

    // Not cached, so each call reads the DataStore.
    suspend fun acceptedAgreementVersion(): String? = dataStore.data.first()[ACCEPTED_AGREEMENT_VERSION]

    suspend fun saveAcceptedAgreementVersion(version: String) {
        dataStore.edit { it[ACCEPTED_AGREEMENT_VERSION] = version }
    }

    // Blocks the calling thread on disk I/O only until the first read, save or clear in this
    // process.
    private fun current(): SessionTokens? = if (loaded) cached else runBlocking { read() }

    private companion object {
        const val KEY_ALIAS = "ai_social_secure_session_aes_v1"
        val ACCESS_TOKEN = stringPreferencesKey("access_token_ciphertext")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token_ciphertext")
        val ACCEPTED_AGREEMENT_VERSION = stringPreferencesKey("accepted_agreement_version")

        // One session per process, whichever instance wrote it last.
        @Volatile var cached: SessionTokens? = null
        @Volatile var loaded = false
    }
}
