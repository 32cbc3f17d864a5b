/*
 * Checks first-run sign-up for each role: a new mobile signs in, completes its profile with the
 * role, and lands on that role's home, recognised by its greeting. The man's test then launches
 * the activity a second time and expects his home with no 登录 / 注册 node, so his session outlives
 * the first scenario.
 */
package app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun womanSignsUpAndReachesHerHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "female")
            flows.waitFor("此刻，想认识新的人吗？")
        }
    }

    @Test
    fun manSignsUpReachesHisHomeAndARelaunchGoesStraightThere() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            flows.waitFor("今天，遇见谁？")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            flows.waitFor("今天，遇见谁？")
            assertEquals(0, compose.onAllNodesWithTextCount("登录 / 注册"))
        }
    }
}
