/*
 * Checks the review flow end to end. zhangsan submits one work record and one case through Api
 * before the activity starts, and lisi, the signed-in reviewer, approves the first and rejects the
 * second with a reason. The test then reads the audit fields back with zhangsan's token.
 */
package cn.valnemex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.CaseItemData
import cn.valnemex.app.data.WorkCardSubmit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val rule = mainActivityRule()
    /**
     * Holds zhangsan's token from Api.login, while Session stays on lisi's.
     */
    private var submitter = ""
    @get:Rule val rules = signedIn(rule, "lisi") {
        submitter = Api.login("zhangsan", "123456").first
        Api.worksBatchSubmit(submitter, listOf(WorkCardSubmit("2025-03-03", "08:00", "18:00", false, false, false)), 2)
        Api.caseSubmit(submitter, "2025-03-04", listOf(CaseItemData("09:00", "10:30", listOf("全麻"), emptyList())), 0, 0, 2)
    }

    @Test fun reviewerApprovesOneAndRejectsTheOtherWithANote() {
        rule.waitText("审核")
        // The first 审核 node is the entry into the review page; scrolling keeps it clickable when
        // it sits below the fold.
        rule.onAllNodesWithText("审核").onFirst().performScrollTo().performClick()
        rule.waitText("工作记录 · 张三")
        listOf("手术登记 · 张三", "点数 1.0", "点数 1.5", "09:00–10:30 全麻").forEach { rule.waitText(it) }
        // The first 通过 belongs to the work record, which must leave the list before the case is
        // rejected.
        rule.onAllNodesWithText("通过").onFirst().performClick()
        rule.waitUntil(10_000) { !rule.has("工作记录 · 张三") }
        rule.onNodeWithText("驳回").performClick()
        // Confirming with no reason must be refused with a prompt, and no rejection is sent.
        rule.onNodeWithText("确定驳回").performClick()
        rule.waitText("请填写驳回原因")
        rule.onNodeWithText("驳回原因").performTextInput("缺术式时间")
        rule.onNodeWithText("确定驳回").performClick()
        rule.waitText("暂无待审核记录")
        val w = Api.works(submitter).single()
        val c = Api.cases(submitter).single()
        assertEquals(listOf("approved", "李四"), listOf(w.auditStatus, w.auditBy))
        assertEquals(listOf("rejected", "缺术式时间", "李四"), listOf(c.auditStatus, c.auditNote, c.auditBy))
    }
}
