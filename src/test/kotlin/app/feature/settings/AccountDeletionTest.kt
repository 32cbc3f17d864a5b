/*
 * Walks the account-deletion screen against the in-memory backend. A man whose wallet was credited
 * first sees the eligibility check list his balance, and no confirm button appears. After his
 * balance is set to zero on the backend, the check passes and he requests deletion, which the
 * backend holds as cooling_off. Cancelling the request from the same screen turns its status to
 * canceled.
 */
package app.feature.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.AppFlows
import app.MainActivity
import app.TestHost
import app.TestHost.backend
import app.creditFirstPackage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun aBalanceBlocksDeletionAnEmptyWalletMayRequestItAndTheRequestCanBeCancelled() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            // Credits the first package, which the check later reports as 60 coins remaining in
            // the wallet.
            backend.creditFirstPackage(mobile)
            flows.waitFor("今天，遇见谁？")
            flows.tapUntil("我的", then = "注销账号")
            flows.tap("注销账号")
            flows.tap("检查能否注销")
            flows.waitFor("· 钱包中还有 60 金币（60）")
            // While the balance blocks deletion, no "确认注销" node exists at all.
            assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("确认注销")).fetchSemanticsNodes().size)

            // The balance is zeroed directly, under the backend's lock, and the check runs again
            // so the screen sees the empty wallet.
            synchronized(backend) { backend.user(mobile)!!.balance = 0 }
            flows.tap("检查能否注销")
            flows.tap("确认注销")
            flows.waitFor("撤销注销申请")
            // Exactly one deletion record exists for him, first as cooling_off and then, after
            // cancelling, as canceled.
            assertEquals("cooling_off", backend.deletions.single { it.user.mobile == mobile }.status)
            flows.tap("撤销注销申请")
            flows.waitFor("注销申请已取消。")
            assertEquals("canceled", backend.deletions.single { it.user.mobile == mobile }.status)
        }
    }
}
