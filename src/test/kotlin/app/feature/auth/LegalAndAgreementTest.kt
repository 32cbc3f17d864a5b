/*
 * Exercises the agreement screens through the full MainActivity UI. It opens the terms and privacy
 * pages from login and uses their contents list and language switch. It also covers the prompt
 * shown when the stored accepted agreement version is older than the backend's current one.
 */
package app.feature.auth

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.AppFlows
import app.MainActivity
import app.TestHost
import app.TestHost.backend
import app.core.network.SecureTokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalAndAgreementTest {
    private val app = TestHost.boot()

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun termsAndPrivacyPagesOpenFromLoginWithContentsAndLanguageSwitch() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Taps the terms link until the language switch appears, then selects Chinese
            // explicitly before checking the contents.
            flows.tapUntil("《用户协议》", then = "EN")
            flows.tap("中文")
            flows.waitFor("目录 · 点击跳转")
            flows.tap("服务内容")
            // The contents jump to the section's heading.
            flows.waitFor("2. 服务内容")
            flows.tap("EN")
            flows.waitFor("Contents · Tap to jump")
            // Goes back to the login screen before opening the privacy page.
            flows.tap("‹")
            flows.tapUntil("《隐私政策》", then = "EN")
            flows.tap("中文")
            flows.waitFor("目录 · 点击跳转")
        }
    }

    @Test
    fun aStoredSessionWithAnOlderAgreementIsAskedAgainRejectedThenAccepted() {
        val mobile = TestHost.newMobile()
        ActivityScenario.launch(MainActivity::class.java).use {
            flows.signIn(mobile)
            flows.waitFor("完成配置")
        }
        // This device accepted an older version; the server now requires the current one.
        runBlocking { SecureTokenStore(app).saveAcceptedAgreementVersion("dev-mvp-v1") }
        ActivityScenario.launch(MainActivity::class.java).use {
            flows.waitFor("使用前，请先确认协议")
            flows.tap("不同意并退出")
            flows.waitFor("不同意协议将无法继续使用。你可以重新勾选后继续。")
            // The page holds one toggleable node, the acceptance checkbox. After declining, it
            // must be ticked again before accepting works.
            compose.onNode(isToggleable()).performClick()
            flows.tap("同意并继续")
            flows.waitFor("完成配置")
            assertEquals(backend.agreementVersion, backend.user(mobile)!!.acceptedAgreementVersion)
        }
    }
}
