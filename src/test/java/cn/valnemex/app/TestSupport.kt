package cn.valnemex.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import cn.valnemex.app.assistant.EngineHolder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** A fresh stub store, and [username] (password 123456) signed in through Api.login into Session, as AppRoot keeps it. */
fun signIn(username: String = "zhangsan") {
    StubServer.reset()
    Session.init(ApplicationProvider.getApplicationContext())
    Api.login(username, "123456").let { Session.token = it.first; Session.user = it.second }
    Session.lastUsername = username
}

/** Wraps the activity rule so that [signIn] (then [before]) runs before MainActivity starts: it lands on the main shell.
 *  The shared assistant engine is released afterwards, so the next test starts with a fresh one. */
fun signedIn(activityRule: TestRule, username: String = "zhangsan", before: () -> Unit = {}): TestRule =
    RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() { signIn(username); before(); try { base.evaluate() } finally { EngineHolder.release() } }
        }
    }.around(activityRule)

/** Feeds the microphone 1 s of a loud tone (voice to Recorder), then the end of the stream. */
fun loudTone() {
    var reads = 0
    org.robolectric.shadows.ShadowAudioRecord.setSource(object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            if (reads++ >= 50) return -1
            for (i in 0 until n) a[off + i] = (8000 * kotlin.math.sin(i * 0.3)).toInt().toShort()
            return n
        }
    })
}

/** MainActivity under the Compose test rule, its screens' coroutines resuming on the main thread ([MainThreadDispatcher]). */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

/** How many nodes match, once the state that the screens wrote is applied. */
fun ComposeTestRule.count(matcher: SemanticsMatcher): Int {
    Snapshot.sendApplyNotifications()
    return onAllNodes(matcher).fetchSemanticsNodes().size
}

fun ComposeTestRule.has(text: String, substring: Boolean = false) = count(hasText(text, substring)) > 0

fun ComposeTestRule.waitNode(matcher: SemanticsMatcher) = waitUntil(10_000) { count(matcher) > 0 }

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitNode(hasText(text, substring))
