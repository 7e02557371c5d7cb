package cn.valnemex.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodosTest {
    private val rule = mainActivityRule()
    /**
     * Calendar months start at 0, so this is 2 January 2030 at 08:30, shown as "截止 01-02 08:30".
     */
    private val due = java.util.Calendar.getInstance().apply { set(2030, 0, 2, 8, 30) }.timeInMillis
    @get:Rule val rules = signedIn(rule) { Api.addTodo(Session.token, "术前访视", due) }

    private fun openTodos() { rule.waitText("待办"); rule.onNodeWithText("待办").performScrollTo().performClick(); rule.waitText("截止 01-02 08:30") }

    @Test fun addTickDeleteShowOnHomeAndAfterReopening() {
        openTodos()
        for (t in listOf("买咖啡", "写病历")) {
            rule.onNode(hasSetTextAction()).performTextInput(t)
            rule.onNodeWithText("添加").performClick()
            rule.waitNode(hasText(t) and !hasSetTextAction())   // the saved row, not the field
        }
        // Toggle index 1 is 买咖啡, the row after the seeded one, and index 0 stays unticked.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(10_000) { Api.todos(Session.token).second == 1 }
        // Index 2 is the third row, 写病历.
        rule.onAllNodesWithText("删除")[2].performClick()
        rule.waitUntil(10_000) { !rule.has("写病历") }
        rule.onNodeWithText("‹ 返回").performClick()
        // The home card counts only 术前访视 as unfinished: 买咖啡 is ticked and 写病历 is gone.
        rule.waitText("未完成 1 项")
        rule.onNodeWithText("术前访视").assertExists()
        rule.onNodeWithText("买咖啡").assertDoesNotExist()
        openTodos()
        rule.waitText("买咖啡")
        rule.onAllNodes(isToggleable())[1].assertIsOn()
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        rule.onNodeWithText("写病历").assertDoesNotExist()
        StubServer.reset()                                    // the server no longer knows this session: it refuses
        rule.onAllNodesWithText("删除")[0].performClick()
        rule.waitText("删除失败")
        // A refused delete must leave both rows in place.
        listOf("术前访视", "买咖啡").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
