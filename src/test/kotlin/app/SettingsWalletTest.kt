/*
 * Tests the settings area: profile editing, recharge, support tickets, display photos, legal pages
 * and the blocked list. Most tests start from signUpMan, which leaves a new man on his settings
 * page. They act through AppFlows and Compose semantics, then check the stub backend's users,
 * orders, files, tickets and blocks. pickImage answers the activity's pending picker request with
 * a file it writes to the cache.
 */
package app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import app.TestHost.backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsWalletTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    /**
     * Ends on the 我的 page, where 钱包与充值 is showing, and returns the mobile so tests can look the
     * user up in the backend.
     */
    private fun signUpMan(): String {
        val mobile = TestHost.newMobile()
        flows.signIn(mobile)
        flows.completeProfile(mobile, "male")
        flows.waitFor("今天，遇见谁？")
        flows.tapUntil("我的", then = "钱包与充值")
        return mobile
    }

    /** Picks a portrait JPEG, or a file that is no image, in the system photo picker that [button] opens. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, button: String, image: Boolean = true) {
        // The same cache file is rewritten on every pick.
        val picked = java.io.File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "picked.jpg")
        // 900 by 1200 makes a portrait image. The non-image case writes a single byte.
        picked.outputStream().use { if (image) Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) else it.write(1) }
        flows.tap(button)
        scenario.onActivity {
            // Takes the request the button's launch left pending and answers it with RESULT_OK and
            // the file's Uri as data.
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
    }

    @Test
    fun manEditsHisProfileAnEmptyNicknameIsRefusedAndLogoutReturnsToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val mobile = signUpMan()
            flows.tapUntil("编辑资料", then = "保存")
            // The fields are disabled while the profile loads.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // The nickname is the first text field.
            val nickname = compose.onAllNodes(hasSetTextAction())[0]
            nickname.performTextClearance()
            // A blank nickname cannot be saved.
            compose.onNode(androidx.compose.ui.test.hasText("保存修改") and androidx.compose.ui.test.hasClickAction()).assertIsNotEnabled()
            nickname.performTextInput("海边的风")
            compose.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("慢慢来") }
            pickImage(scenario, "更换头像")
            // Waits for the avatar preview to show before saving, so the save includes the picked
            // image.
            flows.until { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("头像")).fetchSemanticsNodes().isNotEmpty() }
            flows.tap("保存修改")
            flows.waitFor("资料已更新")
            val user = backend.user(mobile)!!
            assertEquals("海边的风", user.nickname)
            assertEquals("慢慢来", user.bio)
            // The avatar id saved on the user names a file the backend holds.
            assertTrue(backend.files.containsKey(user.avatarFileId))
            // Opened again, the edit screen shows the uploaded avatar.
            flows.tapUntil("编辑资料", then = "保存修改")
            flows.until { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("头像")).fetchSemanticsNodes().isNotEmpty() }
            // A bio the moderator refuses is not saved, and the screen says so.
            backend.refusedProfileWords += "加微信"
            compose.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("加微信聊") }
            flows.tap("保存修改")
            flows.waitFor("这段资料暂时无法使用，原资料已保留。")
            // The refused bio is not stored, and the earlier one stays.
            assertEquals("慢慢来", backend.user(mobile)!!.bio)
            // Leaving the edit screen returns to settings, where the logout entry is.
            flows.tap("取消")
            flows.tap("退出当前账号")
            flows.tap("退出")
            flows.waitFor("登录 / 注册")
        }
    }

    @Test
    fun alipayStandInLeavesTheOrderUnpaidAndClosed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = signUpMan()
            flows.tapUntil("钱包与充值", then = "选择充值套餐")
            flows.tap("60 金币")
            flows.tap("支付宝支付")
            flows.waitFor("支付未完成")
            // His single order is closed, and no coins were credited.
            val order = backend.rechargeOrders.single { it.user.mobile == mobile }
            assertEquals("closed", order.status)
            assertEquals("6001", order.providerStatus)
            assertEquals(0L, backend.user(mobile)!!.balance)
            // The closed order is in the order history.
            compose.onAllNodes(androidx.compose.ui.test.hasText("查看账单"))[0].performClick()
            flows.tap("充值订单")
            // The ¥6 entry is the closed order for the 60-coin package.
            flows.waitFor("¥6 充值")
        }
    }

    @Test
    fun aPaidRechargeCanBeTakenToSupportAsATicket() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = signUpMan()
            // The credit gives him a paid recharge order to choose in support.
            backend.creditFirstPackage(mobile)
            flows.tap("帮助与客服")
            flows.tap("充值问题")
            flows.tap("付款后未到账")
            flows.waitFor("选择有问题的记录")
            // Waits for the record to load before scrolling to it and picking it.
            flows.until { compose.onAllNodes(androidx.compose.ui.test.hasText("充值 ¥6.00 · 60 金币", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(androidx.compose.ui.test.hasText("充值 ¥6.00 · 60 金币", substring = true)).let { node -> node.performScrollTo(); node.performClick() }
            flows.tap("仍需帮助，提交工单")
            flows.type("问题描述", "付款后一直没看到金币")
            flows.tap("提交工单")
            flows.until { flows.screenTexts().any { it.startsWith("工单已提交") } }
            val ticket = backend.tickets.single { it.user.mobile == mobile }
            assertEquals("recharge_dispute", ticket.issueType)
            // The ticket refers to that recharge order by its id.
            assertEquals(backend.rechargeOrders.single { it.user.mobile == mobile }.id, ticket.orderId)
        }
    }

    @Test
    fun womanAddsDisplayPhotosFromTheGallerySetsACoverAndDeletesOne() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "female")
            flows.tapUntil("我的", then = "展示照片")
            flows.tapUntil("展示照片", then = "从相册添加照片")
            // photos is held as a reference, so the checks below see the backend change it.
            val photos = backend.user(mobile)!!.photos
            pickImage(scenario, "从相册添加照片")
            // The first photo, once approved, becomes the public cover.
            flows.waitFor("已通过 · 公开封面")
            pickImage(scenario, "添加照片")
            // The second photo's menu makes it the cover; the first one's deletes it.
            fun menus() = compose.onAllNodes(androidx.compose.ui.test.hasText("···") and androidx.compose.ui.test.isEnabled())
            // Only enabled ··· menus are counted, so the wait also covers the menus becoming
            // usable after the upload.
            flows.until { photos.size == 2 && menus().fetchSemanticsNodes().size == 2 }
            menus()[1].performClick()
            flows.tap("设为封面")
            // The second photo is now the cover.
            flows.until { photos[1].cover && menus().fetchSemanticsNodes().size == 2 }
            menus()[0].performClick()
            flows.tap("删除")
            // Deleting the first photo leaves one, and it stays the cover.
            flows.until { photos.size == 1 && photos.single().cover }
            // A file that is no image, then a delete of a photo already gone on another device:
            // the picker's message and the retry stand one below the other.
            pickImage(scenario, "添加照片", image = false)
            val message = flows.waitFor("这张照片暂时无法使用，请换一张清晰的竖版照片。")
            // From here on, the one menu left on screen belongs to a photo the server no longer
            // has, so its delete fails.
            synchronized(backend) { photos.clear() }
            flows.until { menus().fetchSemanticsNodes().size == 1 }
            menus()[0].performClick()
            flows.tap("删除")
            val retry = flows.waitFor("重试")
            // The message's bottom edge may not pass the retry's top, so the two stack without
            // overlapping.
            assertTrue(message.getBoundsInRoot().bottom <= retry.getBoundsInRoot().top)
        }
    }

    @Test
    fun aLedgerEntryExpandsAndGoesToSupportWhereItsTicketGetsASupplement() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = signUpMan()
            backend.creditFirstPackage(mobile)
            flows.tapUntil("钱包与充值", then = "查看账单")
            flows.tap("查看账单")
            // Expanding the 充值到账 entry shows its details and the link to support.
            flows.tapUntil("充值到账", then = "到账聊天币")
            flows.tap("对此笔充值有疑问")
            // The support records open with this recharge marked.
            flows.until { flows.screenTexts().any { it.startsWith("充值 ¥6.00 · 60 金币") } }
            compose.onNode(androidx.compose.ui.test.hasText("充值 ¥6.00 · 60 金币", substring = true)).performClick()
            flows.tapUntil("仍需帮助，提交工单", then = "问题描述")
            // The server refuses a ticket without a description.
            flows.tap("提交工单")
            flows.until { flows.screenTexts().any { "请描述遇到的问题" in it } }
            flows.type("问题描述", "金币到账比预想的晚")
            flows.tap("提交工单")
            flows.until { flows.screenTexts().any { it.startsWith("工单已提交") } }
            val ticket = backend.tickets.single { it.user.mobile == mobile }
            flows.tapUntil("‹", then = "我的工单")
            flows.tap("我的工单")
            // The ticket row is found by the id the backend gave the ticket.
            flows.tap("工单 #${ticket.id} · 充值问题")
            flows.tap("补充材料")
            // An empty supplement is not sent.
            flows.tap("提交补充材料")
            flows.type("补充说明", "付款截图已保存")
            flows.tap("提交补充材料")
            flows.waitFor("补充材料已提交，客服会继续处理。")
            // Only the second, non-empty supplement reached the ticket.
            assertEquals(listOf("付款截图已保存"), ticket.supplements)
        }
    }

    @Test
    fun settingsOpensTheTermsAndPrivacyAndReturnsFromThem() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signUpMan()
            flows.tapUntil("用户协议", then = "EN")
            // Choosing 中文 shows the document's clickable table of contents.
            flows.tap("中文")
            flows.waitFor("目录 · 点击跳转")
            flows.tapUntil("‹", then = "隐私政策")
            flows.tapUntil("隐私政策", then = "EN")
            flows.tapUntil("‹", then = "账单流水")
            flows.tapUntil("账单流水", then = "充值订单")
        }
    }

    @Test
    fun blockedUsersBeyondTheFirstPageLoadOnRequest() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = signUpMan()
            // One more blocked user than the server's first page holds, the oldest first.
            val targets = (0..50).map { SecondClient().signUp("female", "拉黑${it}号") }
            synchronized(backend) {
                // Blocks go straight into the stub under its lock, each with a new id, in sign-up
                // order.
                targets.forEach { backend.blocks += stubs.backend.Block(backend.id(), backend.user(mobile)!!, backend.user(it.mobile)!!) }
            }
            flows.tapUntil("已拉黑用户", then = "拉黑50号")
            // 拉黑0号, the oldest block, is only on the second page, so it stays absent until 加载更多 is
            // tapped.
            assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("拉黑0号")).fetchSemanticsNodes().size)
            flows.tap("加载更多")
            flows.waitFor("拉黑0号")
        }
    }
}
