/*
 * Hosts the Compose UI and passes every launch intent, whether it arrives at creation or is
 * re-delivered later, to the incoming-call and promotion registries. A promotion handoff token is
 * saved as pending attribution only when no secure token is stored, and is consumed afterwards.
 * Start and stop callbacks report foreground visibility to the visibility registry and the call
 * trace.
 */
package app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import app.core.network.SecureTokenStore
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallConnectionTrace
import app.feature.call.IncomingCallLaunchRegistry
import app.feature.call.IncomingCallNotificationCenter
import app.feature.promotion.PendingAttribution
import app.feature.promotion.PendingAttributionStore
import app.feature.promotion.PromotionIntentLaunchRegistry
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val pendingAttributionStore by lazy { PendingAttributionStore(applicationContext) }
    private val secureTokenStore by lazy { SecureTokenStore(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IncomingCallNotificationCenter.createChannel(applicationContext)
        IncomingCallLaunchRegistry.publish(intent)
        persistPromotionIntent(intent)
        enableEdgeToEdge()
        setContent {
            IdomotApp()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent makes later getIntent calls return this newest intent
        // instead of the one it was created with.
        setIntent(intent)
        IncomingCallLaunchRegistry.publish(intent)
        persistPromotionIntent(intent)
    }

    private fun persistPromotionIntent(intent: Intent) {
        // Returns early whenever the registry's publish call returns false.
        if (!PromotionIntentLaunchRegistry.publish(intent)) return
        val request = PromotionIntentLaunchRegistry.request.value ?: return
        // The timestamp is taken when the intent is handled, before the coroutine runs.
        val pendingAttribution = PendingAttribution(
            request.rawHandoffToken,
            System.currentTimeMillis(),
        )
        // lifecycleScope cancels this work if the activity is destroyed first, and the token is
        // then left unconsumed.
        lifecycleScope.launch {
            // With a stored token there is nothing left to attribute; otherwise keep it for later.
            if (secureTokenStore.read() != null) {
                pendingAttributionStore.clear()
            } else {
                pendingAttributionStore.save(pendingAttribution)
            }
            // Runs after either branch, so the token is consumed only once the store has been
            // updated.
            PromotionIntentLaunchRegistry.consume(request.rawHandoffToken)
        }
    }

    override fun onStart() {
        super.onStart()
        AppVisibilityRegistry.onForeground()
        CallConnectionTrace.visibility(true)
    }

    override fun onStop() {
        AppVisibilityRegistry.onBackground()
        CallConnectionTrace.visibility(false)
        super.onStop()
    }
}
