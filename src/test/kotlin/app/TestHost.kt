package app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.core.network.SecureTokenStore
import app.feature.chat.CommunicationRuntime
import app.feature.promotion.PendingAttributionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import stubs.keystore.AndroidKeyStoreStandIn
import java.util.concurrent.atomic.AtomicLong

/** One backend stand-in per test JVM; the app's base-URL setting points at it. */
object TestHost {
    val backend: Backend by lazy { Backend().also { System.setProperty("api.base.url", it.start()) } }
    private val mobiles = AtomicLong(13_800_000_000)

    /** Registers the keystore stand-in and starts the backend, before the app's first class loads. */
    fun prepare() {
        AndroidKeyStoreStandIn.register()
        backend
    }

    /** Prepares the host and clears what a last test left. */
    fun boot(): Application {
        prepare()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The process-wide communication coordinator outlives a test, as it outlives activities.
        CommunicationRuntime::class.java.getDeclaredField("store").apply { isAccessible = true }
            .let { (it.get(CommunicationRuntime) as ViewModelStore).clear() }
        // The lifecycle library keeps its first factory, and with it the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        runBlocking {
            SecureTokenStore(app).clear()
            PendingAttributionStore(app).clear()
        }
        // Women signed in by earlier tests leave, so each test lists only its own.
        synchronized(backend) { backend.users.filter { it.role == "female" }.forEach { it.presence.status = "offline" } }
        return app
    }

    /** A mobile number no other test has used. */
    fun newMobile(): String = mobiles.incrementAndGet().toString()

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun until(what: String = "condition", state: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what: ${state()}")
    }
}

/** How many nodes show exactly this text, merged tree. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
