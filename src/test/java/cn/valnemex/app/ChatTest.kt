/*
 * Drives the chat screens through the UI as two users in turn, and uses Api calls between steps to
 * check what the server holds. The first test sends, quotes, recalls, records a voice note and
 * forwards a picked picture as zhangsan, then signs in as lisi, recreates the activity and checks
 * what arrived. The second test creates a group and runs it through renaming, a notice, an invite
 * request, admin rights, removal and dissolving. The helpers wait for text before they act,
 * because the screens load asynchronously.
 */
package cn.valnemex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    private val rule = mainActivityRule()
    @get:Rule val rules = signedIn(rule) {
        // The microphone permission is granted so the voice message step can record.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun tap(t: String, i: Int = -1) {
        rule.waitText(t)
        // A negative i takes the last match and any other value takes the i-th. Scrolling is tried
        // but fails for a node outside a scrollable container, so its error is dropped.
        rule.onAllNodesWithText(t).let { if (i < 0) it.onLast() else it[i] }.apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun hold(t: String) { rule.waitText(t); rule.onAllNodesWithText(t).onFirst().performTouchInput { longClick() } }
    /**
     * Replaces the text of the last editable field, which is the input of the topmost screen or
     * dialog.
     */
    private fun type(t: String) = rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(t)
    private fun gone(t: String) = rule.waitUntil(10_000) { !rule.has(t) }
    private fun image() = rule.onAllNodesWithContentDescription("图片")
    private fun token(u: String) = Api.login(u, "123456").first
    /**
     * Index 0 picks the first 内线消息 node, and the list counts as open once 发起群聊 shows.
     */
    private fun openChat() { tap("内线消息", 0); rule.waitText("发起群聊") }

    @Config(qualifiers = "w400dp-h1400dp")
    @Test fun messagesGoFromOneUserToTheOther() {
        openChat(); tap("李四")
        type("你好"); tap("发送"); rule.waitText("未读")
        // Quoting the message puts a "张三：你好" quote line into the reply.
        hold("你好"); tap("引用"); type("收到请回"); tap("发送"); rule.waitText("张三：你好")
        // Recalling the quoted message also turns its quote into [已撤回].
        hold("你好"); tap("撤回"); rule.waitText("你撤回了一条消息"); rule.waitText("张三：[已撤回]")
        // A loud tone gives the recorder sound, so the voice note has a length, shown as 1″.
        loudTone()
        tap("语音"); rule.waitText("▶ 语音 1″")
        val png = File(rule.activity.cacheDir, "p.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap("图片")
        val sh = shadowOf(rule.activity)
        // Answers the picker intent that the screen started, returning the PNG's file URI the way
        // a gallery would.
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.waitUntil(10_000) { image().fetchSemanticsNodes().isNotEmpty() }
        image().onFirst().performTouchInput { longClick() }; tap("转发"); tap("王五"); rule.waitText("已转发给 王五")
        // The forwarded picture reaches wangwu as a single message of kind image.
        assertEquals("image", Api.chatMessages(token("wangwu"), 1).single().kind)
        tap("‹ 返回"); tap("王五"); tap("删除"); tap("确定"); rule.waitText("发起群聊")
        // Deleting the conversation with 王五 leaves zhangsan no messages with user 3.
        assertTrue(Api.chatMessages(Session.token, 3).isEmpty())

        Api.login("lisi", "123456").let { Session.token = it.first; Session.user = it.second }
        // Recreating the activity makes the screens load again for lisi, who is now signed in.
        rule.activityRule.scenario.recreate()
        // The list shows the picture as the last message and 3 as the unread count.
        openChat(); rule.waitText("[图片]"); assertTrue(rule.has("3"))
        tap("张三"); rule.waitText("张三 撤回了一条消息")
        for (t in listOf("张三：[已撤回]", "收到请回", "▶ 语音 1″")) assertTrue(t, rule.has(t))
        rule.waitUntil(10_000) { image().fetchSemanticsNodes().isNotEmpty() }
        // Opening the chat marks every message from zhangsan as read once, apart from recalled
        // ones.
        assertTrue(Api.chatMessages(token("zhangsan"), 2).all { it.recalled || it.readCount == 1 })
        tap("清空"); tap("确定"); gone("收到请回")
        tap("‹ 返回"); rule.waitText("发起群聊"); gone("3")
    }

    /** Taps [t] in the dialog once its own list shows it; the contact list behind holds the same names. */
    private fun pick(t: String) = (hasText(t) and hasAnyAncestor(isDialog())).let { n -> rule.waitNode(n); rule.onNode(n).performClick() }

    @Test fun groupIsCreatedManagedAndDissolved() {
        openChat(); tap("发起群聊"); pick("李四"); pick("王五")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("麻醉一组")
        tap("创建"); tap("群设置"); rule.waitText("解散群聊")
        tap("改名"); type("麻醉科早班"); tap("保存"); rule.waitText("麻醉科早班")
        tap("发布公告"); type("周五开会"); tap("发布"); rule.waitText("周五开会")
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // The toggle's state comes back from the server, so the test waits until the toggle
        // reports on.
        rule.waitUntil(10_000) { runCatching { rule.onAllNodes(isToggleable()).onFirst().assertIsOn() }.isSuccess }
        val lisi = token("lisi")
        val gid = -Api.chatContacts(lisi).first { it.isGroup }.id
        // lisi's invite of user 4 adds nobody at once and files one request, returned as (0, 1),
        // which the owner sees as 入群申请 1.
        assertEquals(0 to 1, Api.chatGroupAdd(lisi, gid, listOf(4)))
        tap("‹ 返回"); rule.waitText("【群公告】\n周五开会"); tap("‹ 返回")
        tap("入群申请 1"); rule.waitText("李四 邀请 赵六 加入「麻醉科早班」"); tap("同意"); gone("入群申请 1")
        tap("麻醉科早班"); tap("群设置"); rule.waitText("赵六")
        // Index 2 is the third 设为管理员 button in the member list.
        tap("设为管理员", 2); tap("确定"); rule.waitText("取消管理员")
        // The second 移出 button belongs to 王五, as the confirmation text shows.
        tap("移出", 1); rule.waitText("确定将 王五 移出群聊？"); tap("确定"); gone("王五")
        assertEquals(listOf("张三", "李四", "赵六"), Api.chatGroupInfo(lisi, gid).members.map { it.name })
        tap("解散群聊"); tap("确定"); rule.waitText("发起群聊"); gone("麻醉科早班")
    }
}
