/*
 * Unit-tests the token and phase rules of CallContinuationGuard on the plain JVM, without
 * Robolectric.
 */
package app.feature.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CallContinuationGuardTest {
    @Test
    fun onlyTheCurrentTokenInTheExpectedPhaseMovesOrClearsTheContinuation() {
        val guard = CallContinuationGuard()
        // A new continuation starts in CHECKING, as the successful move below shows.
        guard.begin("a", userId = 7, incomingCallId = 42)
        // A second continuation cannot start while one is held.
        assertThrows(IllegalStateException::class.java) { guard.begin("b", userId = 7, incomingCallId = null) }
        // A move needs both the current token and a current phase inside the expected set. If
        // either does not match, it returns false and changes nothing.
        assertFalse(guard.move("stale", setOf(CallContinuationPhase.CHECKING), CallContinuationPhase.PROMPT))
        assertFalse(guard.move("a", setOf(CallContinuationPhase.PROMPT), CallContinuationPhase.SETTINGS))
        assertTrue(guard.move("a", setOf(CallContinuationPhase.CHECKING), CallContinuationPhase.PROMPT))
        assertEquals(CallContinuationPhase.PROMPT, guard.current!!.phase)
        // Clearing is checked against the token in the same way.
        assertFalse(guard.clear("stale"))
        assertTrue(guard.clear("a"))
        assertNull(guard.current)
    }
}
