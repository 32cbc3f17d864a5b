/*
 * Keeps at most one pending promotion handoff token, encrypted with a KeystoreCipher, alongside
 * the time it was received, in a preferences DataStore. save validates the entry and writes it
 * only if it is not older than the stored one. read decrypts the token and returns it only while
 * it is under fifteen minutes old and still valid, and deletes it otherwise. Both keys are always
 * written and removed together in one edit.
 */
package app.feature.promotion

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.core.network.KeystoreCipher
import kotlinx.coroutines.flow.first

private val Context.pendingAttributionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pending_attribution_v1",
)

class PendingAttributionStore(private val context: Context) {
    private val cipher = KeystoreCipher(KEY_ALIAS)

    suspend fun save(pending: PendingAttribution) {
        require(PromotionIntentContract.isValidHandoffToken(pending.rawHandoffToken)) {
            "INVALID_PENDING_ATTRIBUTION_HANDOFF_TOKEN"
        }
        require(pending.receivedAtEpochMillis > 0L) { "INVALID_PENDING_ATTRIBUTION_RECEIVED_AT" }
        // Encryption runs before the edit block, so the ciphertext is computed even when the write
        // is then skipped.
        val ciphertext = cipher.encrypt(pending.rawHandoffToken)
        context.pendingAttributionDataStore.edit { preferences ->
            // Never replace a stored attribution with an older one.
            val existingReceivedAt = preferences[RECEIVED_AT_EPOCH_MILLIS]
            // Equal timestamps count as newer, so a second save with the same receivedAt replaces
            // the first token.
            if (existingReceivedAt == null || pending.receivedAtEpochMillis >= existingReceivedAt) {
                preferences[HANDOFF_TOKEN_CIPHERTEXT] = ciphertext
                preferences[RECEIVED_AT_EPOCH_MILLIS] = pending.receivedAtEpochMillis
            }
        }
    }

    suspend fun read(nowEpochMillis: Long = System.currentTimeMillis()): PendingAttribution? {
        val preferences = context.pendingAttributionDataStore.data.first()
        val ciphertext = preferences[HANDOFF_TOKEN_CIPHERTEXT] ?: return null
        val receivedAt = preferences[RECEIVED_AT_EPOCH_MILLIS]
        val token = cipher.decrypt(ciphertext)
        // Example: an entry received at 1,000 and read at 901,000 has an age of 900,000, exactly
        // the limit, so it is still valid. At 901,001 it has expired. A negative age, as from a
        // clock set back, also fails.
        val age = receivedAt?.let { nowEpochMillis - it }
        val valid = receivedAt != null &&
            receivedAt > 0L &&
            nowEpochMillis > 0L &&
            age != null &&
            age >= 0L &&
            age <= MAX_PENDING_AGE_MILLIS &&
            PromotionIntentContract.isValidHandoffToken(token)
        // Any failed check, including a missing timestamp, wipes both keys, so the next read
        // returns null at the ciphertext lookup.
        if (!valid) {
            clear()
            return null
        }
        return PendingAttribution(rawHandoffToken = requireNotNull(token), receivedAtEpochMillis = receivedAt!!)
    }

    suspend fun clear() {
        context.pendingAttributionDataStore.edit { preferences ->
            preferences.remove(HANDOFF_TOKEN_CIPHERTEXT)
            preferences.remove(RECEIVED_AT_EPOCH_MILLIS)
        }
    }

    private companion object {
        const val KEY_ALIAS = "ai_social_pending_attribution_aes_v1"
        const val MAX_PENDING_AGE_MILLIS = 15L * 60L * 1_000L
        val HANDOFF_TOKEN_CIPHERTEXT = stringPreferencesKey("handoff_token_ciphertext")
        val RECEIVED_AT_EPOCH_MILLIS = longPreferencesKey("received_at_epoch_millis")
    }
}
