/*
 * Drives the voice assistant screen end to end under Robolectric, where spoken turns come from
 * transcripts queued on StubServer and typed turns go through the text field. Each test then
 * checks what the screen shows or what the server holds. The rule chain puts a signed-in session
 * and a microphone in place before the activity rule starts. The engine held by EngineHolder is
 * released after every test, so no listening carries into the next one. Only the background test
 * runs with background wake on, which is chosen from its method name, and it follows the wake
 * service that wake starts.
 */
package cn.valnemex.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cn.valnemex.app.assistant.EngineHolder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in as zhangsan (microphone allowed, replies not spoken) before MainActivity starts. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val rule = mainActivityRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The outer statement runs first, so the server reset, permission grant, login and session
     * flags are all set before the wrapped activity rule launches MainActivity and reads them.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                StubServer.reset()
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                Session.init(app)
                // login returns a pair whose first is the token and second the user, and both go
                // into Session as the signed-in state.
                Api.login("zhangsan", "123456").let { Session.token = it.first; Session.user = it.second }
                Session.speakReplies = false
                // Only a test whose name begins with "background" runs with background wake on,
                // which here is backgroundWakeStartsTheServiceAndTheEngineListens.
                Session.bgWake = d.methodName.startsWith("background")
                mic(every = 100_000)                      // one 0.6 s utterance per microphone opened
                base.evaluate()
            }
        }
    }.around(rule)

    /**
     * Releasing the shared engine after each test means the next test gets a fresh one from
     * EngineHolder.get.
     */
    @After fun release() = EngineHolder.release()

    /**
     * Polls for up to 15 seconds, and sub passes through to rule.has, so it is set where the text
     * is part of a longer line.
     */
    private fun waitFor(t: String, sub: Boolean = false) = rule.waitUntil(15_000) { rule.has(t, sub) }
    /**
     * Clicks the last node labelled 小麻AI, then waits for the talk button, which shows the voice
     * page is up.
     */
    private fun voiceTab() { waitFor("小麻AI"); rule.onAllNodesWithText("小麻AI").onLast().performClick(); waitFor("按一下说话") }
    private fun type(t: String) { rule.onNode(hasSetTextAction()).performTextInput(t); rule.onNodeWithText("发送").performClick() }

    @Test fun talkTurnHeardAsOpenTodosOpensTodos() {
        StubServer.queueTranscript("打开待办")
        voiceTab()
        rule.onNodeWithText("按一下说话").performClick()
        waitFor("待办")
        assertFalse(rule.has("按一下说话"))
    }

    @Test fun typedAddTodoIsConfirmedCancelledOrStale() {
        voiceTab()
        val ask = { type("添加待办 买药"); waitFor("添加待办：买药") }
        // The confirmation dialog counts as closed once its prompt no longer shows, checked for up
        // to 10 seconds.
        val closed = { rule.waitUntil(10_000) { !rule.has("该操作需要你确认") } }
        ask(); rule.onNodeWithText("取消").performClick(); closed()
        assertEquals(0, Api.todos(Session.token).first.size)
        ask(); rule.onNodeWithText("确认执行").performClick(); closed()
        assertEquals(listOf("买药"), Api.todos(Session.token).first.map { it.title })
        ask()
        StubServer.reset()                                    // the server forgets the pending action
        // Logging in again after the reset gives Session a token that the reset server knows,
        // while the dialog on screen still holds the forgotten action.
        Session.token = Api.login("zhangsan", "123456").first
        rule.onNodeWithText("确认执行").performClick()
        waitFor("❌ 未执行：这项操作已失效", true)
        // The stale result shows inside the dialog, which stays open.
        assertTrue(rule.has("该操作需要你确认"))
        rule.onNodeWithText("取消").performClick(); closed()
        // Rebinding the engine to the new token keeps its later turns on the fresh login.
        EngineHolder.get(app).bind(Session.token, false)
        ask()                                                 // a new action's dialog shows no earlier result
        assertFalse(rule.has("未执行", true))
    }

    @Test fun workDraftReachesTheWorkForm() {
        voiceTab()
        type("记录工作 今天8点到17点")
        waitFor("语音填报确认")                                  // the form's parse of the draft (VoiceFillBus)
    }

    @Test fun wakeWordStartsATurnAndOtherSpeechIsIgnored() {
        StubServer.queueTranscript("今天天气")
        voiceTab()
        rule.onNodeWithText("语音唤醒「小麻」").performClick()
        waitFor("上次听到：今天天气", true)
        assertFalse(rule.has("今天天气"))                            // no turn: not in the conversation
        listOf("小麻小麻", "打开待办").forEach { StubServer.queueTranscript(it) }
        rule.onNodeWithText("语音唤醒「小麻」").performClick()    // off, then on: a new stream, a new utterance
        rule.onNodeWithText("语音唤醒「小麻」").performClick()
        waitFor("待办")
    }

    @Test fun backgroundWakeStartsTheServiceAndTheEngineListens() {
        // amp = 0 makes the microphone silent, so the wake engine keeps listening without hearing
        // anything.
        mic(amp = 0)
        waitFor("小麻AI")
        // With bgWake set, startup should have asked for WakeService, and the test builds the
        // service from that same intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(WakeService::class.java.name, intent.component!!.className)
        val svc = Robolectric.buildService(WakeService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(svc).lastForegroundNotification != null)
        val engine = EngineHolder.get(app)
        rule.waitUntil(10_000) { engine.state.value.debug.startsWith("监听中") }
        assertTrue(engine.state.value.wakeOn)
        // With the token cleared, a second start of the service ends with the service stopping
        // itself.
        Session.token = ""
        val none = Robolectric.buildService(WakeService::class.java).create().startCommand(0, 2).get()
        assertTrue(shadowOf(none).isStoppedBySelf)
    }

    @Test fun routeFollowsItsBranchOrder() {
        voiceTab()
        type("打开AI对话")                                     // /toolbox?tab=ai lands on the notes tab, not the toolbox
        // Waits until 笔记 shows on at least two nodes, which marks the notes tab as open.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("笔记").fetchSemanticsNodes().size >= 2 }
        assertFalse(rule.has("工具箱"))
        rule.onAllNodesWithText("小麻AI").onLast().performClick()
        type("打开后台管理")
        waitFor("后台管理请用网页端", true)
    }
}
