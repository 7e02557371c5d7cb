/*
 * Robolectric Compose UI tests of the work log and the entry form, run signed in through the rule
 * chain below. Each test reaches the work screen with open, drives the screen by visible text and
 * placeholders, and then compares what the server holds with what the screen shows. It reads the
 * server through Api calls and through storedWorks, which returns the raw JSON of the caller's
 * records. Labels are matched exactly, so changing their text breaks these tests.
 */
package cn.valnemex.app

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.WorkCardSubmit
import java.net.URL
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The caller's work records as the stub stored them (GET /api/works?self=1). */
fun storedWorks(token: String) = JSONArray(URL(StubServer.base + "/api/works?self=1").openConnection()
    .apply { setRequestProperty("Authorization", "Bearer $token") }.getInputStream().readBytes().toString(Charsets.UTF_8))

@RunWith(RobolectricTestRunner::class)
class WorkTest {
    private val rule = mainActivityRule()
    @get:Rule val rules = signedIn(rule)

    // By default the node is scrolled into view first; scroll = false clicks it where it stands,
    // as done for dialog choices and buttons already on screen.
    private fun click(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    private fun open(form: Boolean = false) {
        rule.waitText("工作记录")
        // The label can match more than one node, so the first one is taken.
        rule.onAllNodesWithText("工作记录").onFirst().performScrollTo().performClick()
        rule.waitText("＋ 填报")
        if (form) click("＋ 填报", false)
    }

    @Test fun workLogShowsRecordsDeletesOneAndResubmitsARejectedOne() {
        val t = Session.token
        // Two records are created through the API before the screen opens: a day card and an
        // overnight duty card, both for reviewer 2. lisi then rejects the first one with a note.
        val ids = Api.worksBatchSubmit(t, listOf(WorkCardSubmit("2025-03-01", "08:00", "17:30", false, false, false),
            WorkCardSubmit("2025-03-02", "18:00", "08:00", true, false, false)), 2)
        Api.reviewWork(Api.login("lisi", "123456").first, ids[0], "reject", "时间不对")
        open()
        listOf("2025-03-02 · 值班", "18:00 → 03-03 08:00", "待审核", "已驳回", "审核意见：时间不对").forEach { rule.waitText(it) }
        click("重新提交", false)
        click("wangwu", false)
        rule.waitText("已重新提交给 王五，等待审核")
        // The first 删除 belongs to the other record, since the assertion below expects only the
        // resubmitted ids[0] to remain.
        rule.onAllNodesWithText("删除").onFirst().performClick()
        click("确认删除", false)
        rule.waitText("已删除")
        val w = Api.works(t).single()
        // Resubmitting puts the record back to pending under the new reviewer and clears the
        // rejection note.
        assertEquals(listOf(ids[0], "pending", "王五", ""), listOf(w.id, w.auditStatus, w.auditBy, w.auditNote))
    }

    @Test fun entryFormStopsABadFormThenSubmitsTwoCardsAndASurgery() {
        val t = Session.token
        open(form = true)
        // Adds a second card; index [1] of each placeholder below addresses that card.
        click("➕ 继续录入一张卡")
        rule.onAllNodesWithText("上班 HH:MM")[1].performTextReplacement("18:00")
        rule.onAllNodesWithText("下班 HH:MM")[1].performTextReplacement("8点")
        rule.onAllNodesWithText("值班")[1].performScrollTo().performClick()
        // The fourth 追加段 button adds the segment that the final assertion reads as the duty card's
        // rest; its prefilled clocks are overwritten next.
        rule.onAllNodesWithText("+ 追加段")[3].performScrollTo().performClick()
        rule.onNodeWithText("07:20").performTextReplacement("23:30")
        rule.onNodeWithText("08:24").performTextReplacement("01:00")
        val submit = "提交 2 张工时卡（进入审核流）"
        click(submit)
        // The first submit stops because no reviewer is chosen.
        rule.waitText("请选择审核人")
        click("选择审核人（必选）")
        click("lisi", false)
        click(submit)
        // With a reviewer set, card 2's end of 8点 now stops the submit, and storedWorks confirms
        // that nothing reached the server.
        rule.waitText("第 2 张卡时间格式应为 HH:mm（如 08:00）")
        assertEquals(0, storedWorks(t).length())
        rule.onAllNodesWithText("下班 HH:MM")[1].performTextReplacement("08:00")
        click(submit)
        // Once that end reads 08:00, both cards go in one submission.
        rule.waitText("已提交 2 条工时，等待审核")
        click("＋ 填报", false)
        click("🩺 手术登记")
        // Builds one surgery: operation 全麻 1.5, doctors 张三 and 李四, then the reviewer dialog, where
        // wangwu is picked.
        listOf("全麻 1.5", "张三", "李四", "选择审核人（必选）").forEach { click(it) }
        click("wangwu", false)
        click("提交手术登记（进入审核流）")
        rule.waitText("手术登记已提交，等待审核")
        val duty = storedWorks(t).getJSONObject(0)
        // The cards keep the form's default date of today, so the duty card runs into tomorrow and
        // its 23:30 to 01:00 rest ends tomorrow.
        val day = LocalDate.now()
        assertEquals("值班 $day 18:00 → ${day.plusDays(1)} 08:00 rest ${day.plusDays(1)} 01:00 李四",
            Api.works(t).first().let { "${it.shiftLabel} ${it.date} ${it.startTime} → ${it.endDate} ${it.endTime} " } +
                "rest ${duty.getJSONArray("rest_intervals").getJSONObject(0).getString("end")} ${duty.getString("audit_by")}")
        val c = Api.cases(t).single()
        // ops holds only the name 全麻, both doctors are listed, and the case waits as pending for
        // 王五.
        assertEquals("[全麻] [张三, 李四] pending 王五", "${c.items.single().ops} ${c.items.single().doctors.map { it.name }} ${c.auditStatus} ${c.auditBy}")
        rule.waitText("🩺 手术登记 1")
        click("🩺 手术登记 1", false)
        // The case summary shows its time span, the operation and the doctors joined by 、.
        rule.waitText("09:00–11:00 全麻 · 张三、李四")
    }

    @Test fun voiceFillsACardAfterConfirming() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        loudTone()
        // This transcript is queued for the recording to come back as: yesterday's duty from 18 to
        // 8 with a noon rest.
        StubServer.queueTranscript("昨天值班18点到今天8点，中午12点到1点休息")
        open(form = true)
        click("🎤 录音识别")
        rule.waitText("语音填报确认")
        assertTrue(rule.has("值班 · 休息 12:00-13:00", true))
        click("确认", false)
        rule.waitText("已按语音填入草稿，请核对时间与班型后提交")
        // After confirming, the draft card shows the 语音填入 badge, yesterday's date, the duty times
        // and the 12:00–13:00 rest.
        listOf("语音填入", "${LocalDate.now().minusDays(1)}", "18:00", "08:00", "12:00", "13:00").forEach { assertTrue(it, rule.has(it)) }
    }
}
