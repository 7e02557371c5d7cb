/*
 * Tests for the work-entry rules under Robolectric: WorkVoiceParser turning a spoken Chinese
 * sentence into a card, fillCard merging that result into the draft list, validate returning the
 * first error message for a form, and Api.worksBatchSubmit storing intervals that cross midnight.
 * Parsing always runs against the fixed now below, so relative words such as yesterday or next
 * Monday resolve to the same days on every run. The last test talks to the server after signIn and
 * reads the stored record back through storedWorks.
 */
package cn.valnemex.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.DoctorInfo
import cn.valnemex.app.data.Reviewer
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.WorkCardSubmit
import cn.valnemex.app.data.WorkInterval
import cn.valnemex.app.ui.CaseDoctorDraft
import cn.valnemex.app.ui.CaseDraft
import cn.valnemex.app.ui.IntervalDraft
import cn.valnemex.app.ui.WorkCardDraft
import cn.valnemex.app.ui.WorkVoiceParser
import cn.valnemex.app.ui.fillCard
import cn.valnemex.app.ui.todayStr
import cn.valnemex.app.ui.validate
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkRulesTest {
    // Wednesday 2025-03-12 10:00
    private val now = Calendar.getInstance().apply { set(2025, 2, 12, 10, 0, 0) }
    private fun p(text: String) = WorkVoiceParser.parse(text, now)
    /**
     * span prints start and end as "date time→date time", so one string covers both the clock and
     * any rollover to the next day.
     */
    private fun span(text: String) = p(text).let { "${it.start}→${it.end}" }

    @Test fun voiceParserDates() {
        // Each date word is followed by 8点到17点 so the parser has a time span. With now on the
        // 12th, a bare day already past (5号) moves to next month while 20日 stays in this month.
        // 大后天 is three days ahead, 下周一 is the Monday of next week, 周五 is this week's Friday, and
        // text without a date word (上班) stays on today.
        mapOf("3月5号" to "2025-03-05", "5号" to "2025-04-05", "20日" to "2025-03-20", "昨天" to "2025-03-11",
            "大后天" to "2025-03-15", "下周一" to "2025-03-17", "周五" to "2025-03-14", "上班" to "2025-03-12")
            .forEach { (text, date) -> assertEquals(text, date, p("${text}8点到17点").date) }
    }

    @Test fun voiceParserClockWordsMidnightAndShifts() {
        // 下午 adds 12 hours (3点 → 15:00) and 半 adds 30 minutes; in the next case 一刻 adds 15
        // minutes, 三刻 adds 45, and 中午1点 reads as 13:00.
        assertEquals("2025-03-12 15:00→2025-03-12 21:30", span("下午3点到晚上9点半"))
        assertEquals("2025-03-12 07:15→2025-03-12 13:45", span("早上7点一刻到中午1点三刻"))
        // When the end clock is earlier than the start (20:00, then 2:00), the end moves to the
        // next day.
        assertEquals("2025-03-12 20:00→2025-03-13 02:00", span("晚上8点到2点"))
        // One sentence holds a duty span and four comma-separated clauses: the two 休息 clauses
        // become rest intervals, 开会 becomes an official interval, and 顶台 becomes an extra interval
        // whose reason is that word.
        p("值班18点到8点，中午12点到1点休息，晚上11点到1点休息，下午2点到4点开会，10点到11点顶台").run {
            assertEquals("2025-03-13 08:00", end)
            // substring(11) keeps only the clock of each start, while each end loses only today's
            // date prefix, so the rest that starts at 23:00 shows its next-day end with the date
            // still on it.
            assertEquals(listOf("12:00-13:00", "23:00-2025-03-13 01:00"), rest.map { "${it.start.substring(11)}-${it.end.removePrefix("2025-03-12 ")}" })
            assertEquals("14:00-16:00", official.single().let { "${it.start.substring(11)}-${it.end.substring(11)}" })
            assertEquals("顶台", extra.single().reason)
        }
        // Shift words map to codes: 白班 0, 夜班 1, 二值叫回 2, 周末择期 3.
        mapOf("夜班" to 1, "二值叫回" to 2, "周末择期" to 3, "白班" to 0).forEach { (w, s) -> assertEquals(w, s, p(w).shift) }
    }

    @Test fun voiceParserWarnings() {
        // With no clock at all, 值班 is prefilled as 18:00 to 08:00 the next day, and a warning says
        // so.
        p("值班").run {
            assertEquals("2025-03-12 18:00→2025-03-13 08:00", "$start→$end")
            assertEquals(listOf("未识别到具体时间，已按值班 18:00–次日 08:00 预填，请核对"), warnings)
        }
        // A single clock is read as the start, and the end is set 8 hours later: 20:30 + 8 h =
        // 04:30 the next day.
        assertEquals("2025-03-13 04:30", p("20点半上班").end)
        assertEquals("只识别到一个时间，已按 +8 小时预填下班时间，请核对", p("20点半上班").warnings.single())
        // A rest clause without its own times is left out of the draft with a warning instead of
        // being guessed.
        assertEquals(listOf("「中午休息」没听清起止时间，未加入草稿"), p("8点到17点，中午休息").warnings)
        // 07:00 to 01:00 crosses midnight and spans 18 hours, which is above the 16-hour limit, so
        // a warning asks whether the span really crosses the day.
        assertEquals(listOf("值班跨度超过 16 小时，请确认是否跨天"), p("值班7点到1点").warnings)
    }

    @Test fun voiceFillKeepsATypedCardAndFillsABlankOne() {
        // The first card has its own times, so the expected result keeps it unchanged and appends
        // the voice card with the next key, 2, flagged voiceFilled.
        val typed = WorkCardDraft(1, todayStr(), "07:00", "17:30")
        val cards = mutableStateListOf(typed)
        val vp = p("8点到17点")
        fun fill() = fillCard(cards, mutableStateOf(1L), mutableStateOf(vp), mutableStateOf(""), vp)
        fill()
        assertEquals(listOf(typed, WorkCardDraft(2, "2025-03-12", "08:00", "17:00", voiceFilled = true)), cards.toList())
        // This third card is left at 08:00–17:30 on today. The second fill is expected to reuse it
        // in place: keys stay 1, 2, 3 and the card takes the voice date, with no fourth card
        // added.
        cards.add(WorkCardDraft(3, todayStr(), "08:00", "17:30"))
        fill()
        assertEquals(listOf(1L, 2L, 3L), cards.map { it.key })
        assertEquals("2025-03-12", cards[2].date)
    }

    @Test fun validateStopsEachWrongField() {
        val doc = CaseDoctorDraft(DoctorInfo(1, "张三", "", ""), "09:00", "10:00")
        // v turns plain values into state holders. Its defaults describe a valid work form with
        // one card and reviewer 李四, so each call below changes one thing and checks validate's
        // message; an empty string means the form passes.
        fun v(cards: List<WorkCardDraft> = listOf(WorkCardDraft(1, "2025-03-01", "08:00", "17:30")), work: Boolean = true,
              items: List<CaseDraft> = emptyList(), gastro: String = "", date: String = "2025-03-01",
              reviewer: Reviewer? = Reviewer(2, "lisi", "李四")) =
            validate(mutableStateListOf(*cards.toTypedArray()), mutableStateListOf(*items.toTypedArray()), mutableStateOf(reviewer),
                mutableStateOf(work), mutableStateOf(gastro), mutableStateOf(""), mutableStateOf(date))
        // A one-digit hour (8:00) and a rest that runs past midnight (23:30 to 01:00) still pass.
        val card = WorkCardDraft(2, "2025-03-01", "8:00", "17:30", rest = listOf(IntervalDraft("23:30", "01:00")))
        assertEquals("", v(listOf(card)))
        assertEquals("请选择审核人", v(reviewer = null))
        assertEquals("至少填一张工时卡", v(emptyList()))
        assertEquals("第 1 张卡日期格式应为 YYYY-MM-DD", v(listOf(card.copy(date = "3月1日"))))
        // 25:00 fails the HH:mm check, so hours are range-checked, not just counted as digits.
        assertEquals("第 1 张卡时间格式应为 HH:mm（如 08:00）", v(listOf(card.copy(end = "25:00"))))
        // Intervals have their own message; here an extra interval's start is written as 8点
        // instead of HH:mm.
        assertEquals("第 1 张卡的时段格式应为 HH:mm", v(listOf(card.copy(extra = listOf(IntervalDraft("8点", "9:00", "输血"))))))
        // work = false switches to the surgery form, where an unpadded month and day in the
        // surgery date fail.
        assertEquals("手术日期格式应为 YYYY-MM-DD", v(work = false, date = "2025-3-1"))
        assertEquals("手术时段格式应为 HH:mm", v(work = false, items = listOf(CaseDraft("9点", "10:00", listOf("全麻"), listOf(doc)))))
        assertEquals("参与人时段格式应为 HH:mm", v(work = false, items = listOf(CaseDraft("09:00", "10:00", listOf("全麻"), listOf(doc.copy(end = ""))))))
        // A surgery with a doctor but no operation is not complete, while the last call shows that
        // a quick count in gastro alone passes with no surgery at all.
        assertEquals("请至少完整填写一台手术（项目+参与人），或填写快速例数", v(work = false, items = listOf(CaseDraft("09:00", "10:00", emptyList(), listOf(doc)))))
        assertEquals("", v(work = false, gastro = "2"))
    }

    @Test fun worksBatchSubmitSendsIntervalsOnTheirDays() {
        signIn()
        // The duty card falls on the last day of a month and ends at 8:00, before its 18:00 start,
        // so the stored end has to move into the next month.
        val ids = Api.worksBatchSubmit(Session.token, listOf(WorkCardSubmit("2025-03-31", "18:00", "8:00", true, false, false,
            rest = listOf(WorkInterval("23:30", "1:00")), extra = listOf(WorkInterval("19:00", "20:00", "输血")))), 2)
        val w = storedWorks(Session.token).getJSONObject(0)
        assertEquals(listOf(w.getInt("id")), ids)
        // end_time comes back padded to 08:00 and end_date is the next day; the trailing 2 passed
        // to worksBatchSubmit returns as audit_user_id, with status pending.
        assertEquals("08:00 2025-04-01 pending 2", "${w["end_time"]} ${w["end_date"]} ${w["audit_status"]} ${w["audit_user_id"]}")
        // Interval clocks get full dates: 23:30 stays on the card's day, while 1:00, being
        // earlier, lands on the next day padded to 01:00. The extra interval lies wholly on the
        // card's day and keeps its reason.
        assertEquals("""{"start":"2025-03-31 23:30","end":"2025-04-01 01:00","reason":""}""", w.getJSONArray("rest_intervals")[0].toString())
        assertEquals("""{"start":"2025-03-31 19:00","end":"2025-03-31 20:00","reason":"输血"}""", w.getJSONArray("extra_intervals")[0].toString())
    }
}
