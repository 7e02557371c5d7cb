package cn.valnemex.app

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.activity.compose.setContent
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import cn.valnemex.app.ui.ToolboxScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ToolboxScratchTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ -> StubServer.reset(); base }.around(rule)

    private fun open(tab: Int) {
        Session.token = Api.login("zhangsan", "123456").first
        rule.activity.runOnUiThread { rule.activity.setContent { ToolboxScreen({}, tab) } }
        rule.waitForIdle()
    }
    private fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()

    @Test fun tabs() {
        open(0)
        assertTrue(has("局麻药全身毒性（LAST）"))
        rule.onNodeWithText("评分量表").performClick()
        rule.onAllNodesWithText("3")[0].performScrollTo().performClick()
        rule.onAllNodesWithText("2")[1].performScrollTo().performClick()
        rule.onNodeWithText("Snoring 打鼾响亮（隔门可闻）").performScrollTo().performClick()
        rule.onNodeWithText("BMI > 35 kg/m²").performScrollTo().performClick()
        rule.onNodeWithText("Gender 男性").performScrollTo().performClick()
        assertTrue(has("Epworth 总分：5 / 24"))
        assertTrue(has("STOP-BANG：3 / 8（中危）"))
        rule.onNodeWithText("泵速计算").performClick()
        assertTrue(has("输入体重后计算"))
        rule.onNodeWithText("体重 kg").performTextInput("70")
        assertTrue(has("21.0 mL/h")); assertTrue(has("6.3 mL/h"))
        rule.onNodeWithText("体重药量").performClick()
        assertTrue(has("最大 300 mg")); assertTrue(has("最大 200 mg"))
        rule.onNodeWithText("70").performTextReplacement("")
        assertTrue(!has("最大 ", true))
        rule.onNodeWithText("神经阻滞").performClick()
        assertTrue(has("肌间沟臂丛"))
    }

    @Test fun interpreter() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, b: Boolean): Int {
                if (reads++ >= 50) return -1
                for (i in 0 until n) a[off + i] = (8000 * sin(i * 0.3)).toInt().toShort()
                return n
            }
        })
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var played: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> played = s }
        StubServer.queueTranscript("你哪里疼？")
        open(5)
        rule.onNodeWithText("录音翻译").performClick()
        try { rule.waitUntil(20_000) { has("you where pain？") } } finally { println(rule.onRoot().printToString()) }
        assertTrue(has("你哪里疼？"))
        rule.waitUntil(20_000) { played?.dataSource != null }
        println("STATE " + played!!.state + " " + played!!.dataSource)
        val f = File(played!!.dataSource.toString())
        println("FILE " + f + " " + f.length())
    }
}
