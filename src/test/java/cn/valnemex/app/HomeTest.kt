package cn.valnemex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.CaseItemData
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.ShiftItem
import cn.valnemex.app.data.WorkCardSubmit
import cn.valnemex.app.data.WorkInterval
import cn.valnemex.app.ui.ShiftLabel
import cn.valnemex.app.ui.formatDue
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val rule = mainActivityRule()
    /**
     * The seeded dates fall in the current month, so the page's month summary counts them.
     */
    private val month = java.text.SimpleDateFormat("yyyy-MM").format(java.util.Date())
    @get:Rule val rules = signedIn(rule) {
        val t = Session.token
        // 8:00–17:30 less 30 min rest = 9 h; 20:00–02:00 = 6 h, ending on the next day.
        Api.worksBatchSubmit(t, listOf(
            WorkCardSubmit("$month-01", "08:00", "17:30", false, false, false, rest = listOf(WorkInterval("12:00", "12:30"))),
            WorkCardSubmit("$month-02", "20:00", "02:00", true, false, false)), 2)
        // 全麻 1.5 + 神经阻滞 0.8 + one gastro 0.2
        Api.caseSubmit(t, "$month-01", listOf(CaseItemData("09:00", "11:00", listOf("全麻"), emptyList()),
            CaseItemData("13:00", "14:00", listOf("神经阻滞"), emptyList())), 1, 0, 2)
        Api.addTodo(t, "交班核对")
    }

    @Test fun showsMonthSummaryTodaysDutyAndOpenTodos() {
        // The latest finish is the 02:00 end of the second day, marked as crossing into the next
        // day.
        rule.waitText("本月最晚下班：$month-02 02:00（跨天）")
        // 15 is 9 plus 6 hours of work, and 2.5 is 1.5 plus 0.8 plus 0.2 from the seeded cases.
        listOf("15", "1.5", "2.5", "2", "交班核对").forEach { rule.waitText(it) }
        // Every assignment in today's schedule must appear, as ShiftLabel renders it, as part of
        // some text on the page.
        Api.scheduleToday(Session.token, "longxi").assignments.forEach { rule.waitText(ShiftLabel(it).toString(), true) }
    }

    @Test fun shortcutsOpenTheirPages() {
        for ((tile, title) in listOf("工作记录" to "工作记录", "待办" to "待办", "审核" to "审核", "内线消息" to "内线消息",
                "排班" to "排班", "工具箱" to "工具箱")) {
            rule.waitText(tile)
            rule.onAllNodesWithText(tile).onFirst().performScrollTo().performClick()
            // A page counts as open once it shows both its title and the back button.
            rule.waitUntil(10_000) { rule.has("‹ 返回") && rule.has(title) }
            rule.onNodeWithText("‹ 返回").performClick()
        }
        rule.waitText("语音助手")
        rule.onNodeWithText("语音助手").performScrollTo().performClick()
        // The voice page shows 小麻AI on two nodes, as AssistantTest's voiceTab also relies on.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("小麻AI").fetchSemanticsNodes().size == 2 }
    }

    @Test fun shiftLabelAndDueDateRules() {
        // A blank person name is shown as 未排.
        assertEquals("夜班:未排", ShiftLabel(ShiftItem("D", "夜班", " ", "duty")))
        assertEquals("手术一区:张三", ShiftLabel(ShiftItem("A", "手术一区", "张三", "op")))
        // Calendar months count from 0, so month 2 is March, and 5 March at 07:09 formats as 03-05
        // 07:09.
        assertEquals("03-05 07:09", formatDue(Calendar.getInstance().apply { set(2024, 2, 5, 7, 9) }.timeInMillis))
    }
}
