/*
 * Holds the latest valid promotion launch request in a StateFlow, so collectors keep seeing it
 * until it is consumed. publish parses the intent and replaces the request, and consume clears it.
 */
package app.feature.promotion

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PromotionIntentLaunchRegistry {
    private val mutableRequest = MutableStateFlow<PromotionIntentLaunchRequest?>(null)
    val request: StateFlow<PromotionIntentLaunchRequest?> = mutableRequest.asStateFlow()

    fun publish(intent: Intent?): Boolean {
        val parsed = PromotionIntentParser.parse(intent) ?: return false
        mutableRequest.value = parsed
        return true
    }

    fun consume(rawHandoffToken: String) {
        // Clearing only on a matching token keeps a newer request published in the meantime from
        // being dropped.
        if (mutableRequest.value?.rawHandoffToken == rawHandoffToken) {
            mutableRequest.value = null
        }
    }
}
