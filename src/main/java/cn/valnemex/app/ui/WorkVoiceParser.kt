/*
 * Turns a spoken Chinese work-log sentence into a draft work day: the date, the start and end
 * time, the shift kind, intervals for rest, official duty and extra tables, warnings, and a
 * one-line summary. parse normalizes full-width characters, picks the day with parseDate, splits
 * the text into clauses and reads each clause's times with findTimes. Clauses with rest, official
 * or extra keywords become intervals; the times in all other clauses feed the main work start and
 * end. Times are written by dt as "yyyy-MM-dd HH:mm" strings. An end at or before its start moves
 * to the next day through addDays, which works on a copy of the calendar.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.WorkInterval
import java.util.Calendar

internal object WorkVoiceParser {

    fun parse(textRaw: String, now: Calendar = Calendar.getInstance()): WorkVoiceParse {
        val text = normalize(textRaw.trim())
        val warnings = mutableListOf<String>()

        // 1) 日期锚点
        val (day) = parseDate(text, now)

        // 2) 从句切分：逗号/句号/分号/换行/顿号
        val clauses = text.split(Regex("""[,，。；;、\n]"""))
            .map { it.trim() }.filter { it.isNotBlank() }

        // rest, official and extra collect keyword intervals; workClauseTimes collects, in order,
        // every time from clauses without those keywords, so its first two entries become the work
        // start and end.
        val rest = mutableListOf<WorkInterval>()
        val official = mutableListOf<WorkInterval>()
        val extra = mutableListOf<WorkInterval>()
        val workClauseTimes = mutableListOf<TimeTok>()

        // A clause that matches several keyword groups is filed by priority: rest, then official,
        // then extra. A keyword clause with fewer than two times is dropped and gets a warning.
        for (clause in clauses) {
            val isRest = Regex("休息|午休|吃饭|用餐|小憩|眯一会").containsMatchIn(clause)
            val isOfficial = Regex("公务|开会|会议|培训|学习|教学|办公|谈话|谈话室").containsMatchIn(clause)
            val isExtra = Regex("兼台|顶台|加台|替台|补台|支援|帮台").containsMatchIn(clause)
            val ct = findTimes(clause)
            if (!isRest && !isOfficial && !isExtra) {
                workClauseTimes.addAll(ct); continue
            }
            if (ct.size >= 2) {
                // Example: "11点到1点" gives a=11:00 and b=1:00; 1 < 11, a ≥ 10, and 1+12−11=2 is
                // within 1..6, so b becomes 13:00.
                var a = ct[0]; var b = ct[1]
                // 第二个时刻比第一个小（第一个≥10点、相差≤6小时）→ 第二个按下午计
                if (b.hour < a.hour && a.hour >= 10 && b.hour < 12 && b.hour + 12 - a.hour in 1..6) b = TimeTok(b.hour + 12, b.minute)
                val rs = dt(day, a.hour, a.minute)
                // An end at or before the start, e.g. 23:00–01:00, is put on the next day; equal
                // times also roll over, giving a 24-hour span.
                val cross = b.hour * 60 + b.minute <= a.hour * 60 + a.minute
                val re = dt(if (cross) addDays(day, 1) else day, b.hour, b.minute)
                when {
                    isRest -> rest.add(WorkInterval(rs, re))
                    isOfficial -> official.add(WorkInterval(rs, re))
                    else -> {
                        // The first matched keyword is stored as the interval's reason and later
                        // shown in brackets in the summary.
                        val kw = Regex("兼台|顶台|加台|替台|补台|支援|帮台").find(clause)?.value ?: "兼台"
                        extra.add(WorkInterval(rs, re, kw))
                    }
                }
            } else warnings += "「${clause.take(12)}」没听清起止时间，未加入草稿"
        }

        // 3) 班次 + 默认时间：值班 → 18:00–次日08:00；其余 → 08:00–18:00
        val shift = shiftOf(text)
        // Only the first two work-clause times are used; any later ones are ignored.
        var ws = workClauseTimes.getOrNull(0)
        var we = workClauseTimes.getOrNull(1)
        when {
            // With no time at all, shift 1 gets 18:00–08:00 and every other shift gets
            // 08:00–18:00, each with a warning to check.
            ws == null && we == null -> {
                if (shift == 1) { ws = TimeTok(18, 0); we = TimeTok(8, 0); warnings += "未识别到具体时间，已按值班 18:00–次日 08:00 预填，请核对" }
                else { ws = TimeTok(8, 0); we = TimeTok(18, 0); warnings += "未识别到具体时间，已按 08:00–18:00 预填，请核对" }
            }
            // A single time gets an end eight hours later, wrapped by modulo 24: 20:30 gives
            // 04:30, which the next-day rule below puts on the following date.
            ws != null && we == null -> { we = TimeTok((ws.hour + 8) % 24, ws.minute); warnings += "只识别到一个时间，已按 +8 小时预填下班时间，请核对" }
        }
        // workClauseTimes is filled in order, so ws can't be null while we is set; after the when,
        // both are set.
        val wsv = ws!!
        val start = dt(day, wsv.hour, wsv.minute)
        val weDay = if (we!!.hour * 60 + we.minute <= wsv.hour * 60 + wsv.minute) addDays(day, 1) else day
        val end = dt(weDay, we.hour, we.minute)

        if (shift == 1) {
            // Span in hours within one day: 18:00→08:00 gives (480−1080+1440)%1440=840 minutes,
            // which is 14.0 hours and gets no warning; 16:00→09:00 gives 1020 minutes, 17.0 hours,
            // which is warned.
            val d = ((we.hour * 60 + we.minute) - (wsv.hour * 60 + wsv.minute) + 1440) % 1440 / 60.0
            if (d > 16.0) warnings += "值班跨度超过 16 小时，请确认是否跨天"
        }

        // The summary drops the year: "MM-dd HH:mm → HH:mm · shift". The end's MM-dd is added only
        // when the end date differs from the anchor day.
        val summary = buildString {
            append(ymd(day).substring(5)).append(" ").append(start.substringAfter(' ')).append(" → ")
            if (end.substring(0, 10) != ymd(day)) append(end.substring(5, 10)).append(" ")
            append(end.substringAfter(' ')).append(" · ").append(SHIFT_NAMES[shift])
            if (rest.isNotEmpty()) append(" · 休息 ").append(rest.joinToString("/") { "${it.start.substringAfter(' ')}-${it.end.substringAfter(' ')}" })
            if (official.isNotEmpty()) append(" · 公务 ").append(official.joinToString("/") { "${it.start.substringAfter(' ')}-${it.end.substringAfter(' ')}" })
            if (extra.isNotEmpty()) append(" · 兼台 ").append(extra.joinToString("/") { "${it.start.substringAfter(' ')}-${it.end.substringAfter(' ')}（${it.reason}）" })
        }

        return WorkVoiceParse(ymd(day), start, end, shift, rest, official, extra, warnings, summary)
    }

    fun timeOf(dt: String): String = hmOf(dt)
}

// —— 语音全文智能解析 ——

private val SHIFT_NAMES = listOf("普通班", "值班", "二值叫回", "周末择期")

/** 一个时刻：时 0–23、分 0–59。 */
internal data class TimeTok(val hour: Int, val minute: Int)

private fun pad2(v: Int) = if (v < 10) "0$v" else "$v"

/**
 * Calendar.MONTH is zero-based, hence the +1.
 */
internal fun ymd(c: Calendar): String =
    String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

/**
 * summary and hmOf slice this string by the space and by fixed positions, so the format must stay
 * "yyyy-MM-dd HH:mm".
 */
internal fun dt(c: Calendar, h: Int, m: Int): String = "${ymd(c)} ${pad2(h)}:${pad2(m)}"

/** 全角数字/标点 → 半角，统一后面的正则解析。 */
internal fun normalize(text: String): String {
    // Full-width digits map by their offset from '０'; besides digits, only five punctuation marks
    // are changed.
    val sb = StringBuilder()
    for (c in text) {
        sb.append(when (c) {
            in '０'..'９' -> '0' + (c - '０')
            '：' -> ':'; '，' -> ','; '；' -> ';'; '（' -> '('; '）' -> ')'
            else -> c
        })
    }
    return sb.toString()
}

// ——— 日期（月日 / 数字日 / 相对短语 / 周X） ———

private fun dayOffsetOf(text: String): Int? {
    // The phrase found earliest in the text wins; on equal positions, the pair listed first wins,
    // since only a strictly smaller index replaces it. In "大后天", "后天" is found one character
    // later, so the offset is 3.
    val pairs = listOf(
        "大后天" to 3, "大前" to -3, "后天" to 2, "前天" to -2,
        "今天" to 0, "今日" to 0, "昨天" to -1, "昨日" to -1,
        "明天" to 1, "明日" to 1
    )
    var bestIdx = Int.MAX_VALUE; var offset: Int? = null
    for ((k, v) in pairs) {
        val i = text.indexOf(k)
        if (i >= 0 && i < bestIdx) { bestIdx = i; offset = v }
    }
    return offset
}

/**
 * 日, 天 and 七 all mean Sunday.
 */
private fun weekdayIndex(name: String): Int? = when (name) {
    "一" -> Calendar.MONDAY; "二" -> Calendar.TUESDAY; "三" -> Calendar.WEDNESDAY
    "四" -> Calendar.THURSDAY; "五" -> Calendar.FRIDAY; "六" -> Calendar.SATURDAY
    "日", "天" -> Calendar.SUNDAY; "七" -> Calendar.SUNDAY; else -> null
}

/** 识别日期，返回 (日历, 距今天数)。支持「下周二」「下星期二」等写法。 */
internal fun parseDate(text: String, now: Calendar): Pair<Calendar, Int> {
    // This works on a copy, so the caller's now is left unchanged.
    val day = Calendar.getInstance().apply { timeInMillis = now.timeInMillis }
    // An explicit month and day take precedence; the year stays that of now and the returned
    // offset is 0.
    Regex("""(\d{1,2})\s*月\s*(\d{1,2})\s*[日号]?""").find(text)?.let { m ->
        val mo = m.groupValues[1].toIntOrNull() ?: 0; val d = m.groupValues[2].toIntOrNull() ?: 0
        if (mo in 1..12 && d in 1..31) { day.set(Calendar.MONTH, mo - 1); day.set(Calendar.DAY_OF_MONTH, d); return day to 0 }
    }
    // A bare day earlier than today means next month: on the 20th, "5号" gives the 5th of next
    // month, still with offset 0.
    Regex("""(\d{1,2})\s*[日号]""").find(text)?.let { m ->
        val d = m.groupValues[1].toIntOrNull() ?: 0
        if (d in 1..31) {
            val today = day.get(Calendar.DAY_OF_MONTH)
            if (d < today) day.add(Calendar.MONTH, 1)
            day.set(Calendar.DAY_OF_MONTH, d); return day to 0
        }
    }
    dayOffsetOf(text)?.let { off ->
        if (off != 0) day.add(Calendar.DAY_OF_MONTH, off); return day to off
    }
    // Example: on Wednesday (4), "下周二" (3) gives −1+7=6 days ahead. For 下-forms, a delta over 7 is
    // cut by 7 unless today is Sunday.
    Regex("""(下周|下星期|下礼拜|本周|这周|这个星期|这星期|周|星期|礼拜)\s*([一二三四五六日天七])""").find(text)?.let { m ->
        val target = weekdayIndex(m.groupValues[2]) ?: return@let
        val nextWeek = m.groupValues[1].startsWith("下")
        val cur = day.get(Calendar.DAY_OF_WEEK); var delta = target - cur
        if (nextWeek) { delta += 7; if (cur != Calendar.SUNDAY && delta > 7) delta -= 7 } else if (delta < 0) delta += 7
        day.add(Calendar.DAY_OF_MONTH, delta); return day to delta
    }
    return day to 0
}

// ——— 时间（含时段词 + 阿拉伯数字） ———

private fun parseClock(rawHour: String, rawMin: String?, prefix: String): TimeTok? {
    // Returns null for a non-numeric hour, an hour over 24 or minutes over 59; an unknown minute
    // text counts as 0.
    var h = rawHour.toIntOrNull() ?: return null
    val m = when {
        rawMin.isNullOrBlank() -> 0
        rawMin == "半" -> 30; rawMin == "一刻" -> 15; rawMin == "三刻" -> 45
        else -> rawMin.toIntOrNull() ?: 0
    }
    if (h > 24 || m > 59) return null
    // 下午, 晚上, 傍晚 and 夜 prefixes add 12 to hours below 12, e.g. "晚上8点" gives 20:00; 中午 shifts only
    // 1 and 2.
    if ((prefix.contains("下午") || prefix.contains("晚上") || prefix.contains("傍晚") || prefix.contains("夜")) && h < 12) h += 12
    if (prefix.contains("中午") && h in 1..2) h += 12
    // "24点" becomes 00:00.
    if (h == 24) h = 0
    return TimeTok(h, m)
}

internal fun findTimes(clause: String): List<TimeTok> {
    val out = ArrayList<TimeTok>()
    // The hour must be followed by a colon, 点 or 时; the minutes may be digits, 半, 一刻 or 三刻, as in
    // "8点半".
    val re = Regex("""(上午|下午|晚上|夜里|夜间|凌晨|中午|早上|早晨|傍晚|晚|早)?\s*(\d{1,2})\s*[:：点时]\s*(\d{1,2}|半|一刻|三刻)?""")
    for (m in re.findAll(clause)) {
        parseClock(m.groupValues[2], m.groupValues[3], m.groupValues[1])?.let { out.add(it) }
    }
    return out
}

// ——— 班别 ———

internal fun shiftOf(text: String): Int = when {
    // Checked in order, so a text with both 值班 and 周末 gives 1; the result indexes SHIFT_NAMES.
    Regex("""值班|值夜班|夜班|听班|一线班""").containsMatchIn(text) -> 1
    Regex("""二值|叫回|返台|被叫|急诊叫""").containsMatchIn(text) -> 2
    Regex("""周末|择期|加班手术""").containsMatchIn(text) -> 3
    else -> 0
}

/** 返回 base 后移 days 天的副本（绝不复用调用方的 Calendar）。 */
internal fun addDays(base: Calendar, days: Int): Calendar =
    Calendar.getInstance().apply { timeInMillis = base.timeInMillis; add(Calendar.DAY_OF_MONTH, days) }

/**
 * This takes the five characters after the first space, the HH:mm part of a dt string.
 */
internal fun hmOf(dt: String): String = dt.substringAfter(' ').take(5)
