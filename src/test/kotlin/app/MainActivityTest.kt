/*
 * Checks that a cold launch of MainActivity reaches the 登录 / 注册 entry. createAndroidComposeRule
 * starts the activity itself, so no ActivityScenario is used here.
 */
package app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun coldLaunchShowsLogin() {
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("登录 / 注册") > 0 }
        compose.onNodeWithText("登录 / 注册").assertExists()
    }
}
