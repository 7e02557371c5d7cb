/*
 * Opens the 排班 page for the current month on the longxi campus, swaps the doctors in cells 1|A and
 * 1|B, and checks the swap on the server and on screen. It then moves to the next month and
 * switches campus.
 */
package cn.valnemex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val rule = mainActivityRule()
    /**
     * The campus is set before MainActivity starts, so the page opens on longxi.
     */
    @get:Rule val rules = signedIn(rule) { Session.campus = "longxi" }

    /**
     * Reads the doctor in row 1 of zone [key] from the server rather than from the screen.
     */
    private fun name(ym: YearMonth, key: String) =
        Api.scheduleMonth(Session.token, ym.toString(), "longxi").let { it.cellAt(1, key)?.doctorName }

    @Test fun monthCampusAndSwap() {
        val now = YearMonth.now()
        // The !! expects the seeded store to have doctors in both 1|A and 1|B this month.
        val (a, b) = name(now, "A")!! to name(now, "B")!!
        rule.waitText("排班")
        rule.onAllNodesWithText("排班").onFirst().performScrollTo().performClick()
        rule.waitText("${now.year}年${now.monthValue}月")
        rule.waitText("手术一区")
        // Cells are tagged "row|zone"; tapping two of them picks the pair to swap.
        rule.onNodeWithTag("1|A").performClick()
        rule.onNodeWithTag("1|B").performClick()
        rule.onNodeWithText("确认换班").performClick()
        rule.waitText("已换班", substring = true)
        assertEquals(listOf(b, a), listOf(name(now, "A"), name(now, "B")))
        // The tag node's semantics config must come to mention b, which shows that the grid has
        // reloaded after the swap.
        rule.waitUntil(10_000) { rule.onNodeWithTag("1|A").fetchSemanticsNode().config.toString().contains(b) }
        val next = now.plusMonths(1)
        rule.onNodeWithText("下月 ›").performClick()
        rule.waitText("${next.year}年${next.monthValue}月")
        rule.onNodeWithText("北院区").performClick()
        rule.waitText("门诊麻醉")
        // Picking 北院区 also has to update Session.campus.
        assertEquals("beiyuan", Session.campus)
    }
}
