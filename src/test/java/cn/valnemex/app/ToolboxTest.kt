/*
 * Visits each tab of the toolbox from the 我的 page, as zhangsan, and checks the shown texts and
 * values for a 70 kg weight. The weight typed on 泵速计算 is still in effect on 体重药量, and clearing it
 * there removes every maximum.
 */
package cn.valnemex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolboxTest {
    private val rule = mainActivityRule()
    @get:Rule val rules = signedIn(rule)

    /**
     * Scrolls before clicking, because many of the toolbox's rows and tabs can sit outside the
     * visible area.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test fun everyTabOpensAndCalculatesForTheWeight() {
        rule.waitText("我的")
        rule.onNodeWithText("我的").performClick()
        click("工具箱")
        // The first tab shown is the crisis guide, with its first step visible.
        assertTrue(rule.has("危机事件 · 中毒 · 神经阻滞 / 椎管内 / 局部浸润后"))
        assertTrue(rule.has("1. 立即停止注射局麻药，呼叫帮助"))

        click("评分量表")
        // Picks the option 3 on the first Epworth item and 2 on the second, which gives the total
        // of 5 checked below.
        click("3", 0)
        click("2", 1)
        // Three ticked STOP-BANG items give 3 of 8, in the intermediate band.
        listOf("Snoring 打鼾响亮（隔门可闻）", "BMI > 35 kg/m²", "Gender 男性").forEach { click(it) }
        assertTrue(rule.has("Epworth 总分：5 / 24"))
        assertTrue(rule.has("STOP-BANG：3 / 8（中危）"))
        assertTrue(rule.has("−5　不可唤醒，对刺激无反应"))

        click("神经阻滞")
        assertTrue(rule.has("肌间沟臂丛"))

        click("泵速计算")
        rule.onNodeWithText("体重 kg").performTextInput("70")
        assertTrue(rule.has("21.0 mL/h"))   // 去甲肾上腺素 0.1 μg/kg/min, 20 μg/mL
        assertTrue(rule.has("31.5 mL/h"))   // 多巴胺 3 μg/kg/min, 400 μg/mL

        click("体重药量")
        assertTrue(rule.has("最大 300 mg"))  // 利多卡因 4.5 mg/kg × 70 = 315 → 300
        assertTrue(rule.has("最大 200 mg"))  // 罗哌卡因 3 mg/kg × 70 = 210 → 200
        rule.onNodeWithText("体重 kg").performTextClearance()
        // With no weight, no 最大 line is left anywhere, and the prompt replaces the values.
        assertFalse(rule.has("最大 ", substring = true))
        assertTrue(rule.has("输入体重后计算"))

        click("口译")
        assertTrue(rule.has("录音翻译"))
    }
}
