/*
 * Checks the PromotionIntentLaunchRegistry object's rules for handoff links. publish keeps the
 * token only from a VIEW intent whose URI is exactly the app's handoff link with one well-formed
 * token. Any rejected intent returns false and leaves the kept request as it was. consume clears
 * the request only when it is given the same token.
 */
package app.feature.promotion

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromotionIntentLaunchRegistryTest {
    /**
     * The token is 43 characters long: 42 letters and an underscore. Dropping one character makes
     * a 42-character token that must be refused.
     */
    private val token = "A".repeat(42) + "_"

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun keepsOnlyAWellFormedHandoffLinkUntilItsTokenIsConsumed() {
        val link = "com.example.aisocial.promotion://promotion/handoff?handoff="
        assertTrue(PromotionIntentLaunchRegistry.publish(view(link + token)))
        assertEquals(token, PromotionIntentLaunchRegistry.request.value?.rawHandoffToken)

        // Rejected links leave the kept request as it is.
        assertFalse(PromotionIntentLaunchRegistry.publish(view(link + token.drop(1))))
        // After the short token, the refused cases are, in order: the handoff parameter given
        // twice, an extra utm parameter, an https scheme with the same host and path, and a MAIN
        // intent with no data.
        assertFalse(PromotionIntentLaunchRegistry.publish(view("$link$token&handoff=$token")))
        assertFalse(PromotionIntentLaunchRegistry.publish(view("$link$token&utm=x")))
        assertFalse(PromotionIntentLaunchRegistry.publish(view("https://promotion/handoff?handoff=$token")))
        assertFalse(PromotionIntentLaunchRegistry.publish(Intent(Intent.ACTION_MAIN)))
        assertEquals(token, PromotionIntentLaunchRegistry.request.value?.rawHandoffToken)

        // A token that does not match is ignored. Only consuming the kept token empties the
        // request.
        PromotionIntentLaunchRegistry.consume("other")
        assertEquals(token, PromotionIntentLaunchRegistry.request.value?.rawHandoffToken)
        PromotionIntentLaunchRegistry.consume(token)
        assertNull(PromotionIntentLaunchRegistry.request.value)
    }
}
