package cn.valnemex.app.ui

import java.util.Calendar

// —— 语音全文智能解析 ——

internal val SHIFT_NAMES = listOf("普通班", "值班", "二值叫回", "周末择期")

private fun pad2(v: Int) = if (v < 10) "0$v" else "$v"

internal fun ymd(c: Calendar): String =
    String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

internal fun dt(c: Calendar, h: Int, m: Int): String = "${ymd(c)} ${pad2(h)}:${pad2(m)}"

/** 全角数字/标点 → 半角，统一后面的正则解析。 */
internal fun normalize(text: String): String {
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
    val pairs = listOf(
        "大后天" to 3, "大前" to -3, "后天" to 2, "前天" to -2,
        "今天" to 0, "今日" to 0, "昨天" to -1, "昨日" to -1,
        "明天" to 1, "明日" to 1
    )
    // The earliest match in the text wins. On a tie at the same position, the pair listed first is
    // kept.
    var bestIdx = Int.MAX_VALUE; var offset: Int? = null
    for ((k, v) in pairs) {
        val i = text.indexOf(k)
        if (i >= 0 && i < bestIdx) { bestIdx = i; offset = v }
    }
    return offset
}

private fun weekdayIndex(name: String): Int? = when (name) {
    "一" -> Calendar.MONDAY; "二" -> Calendar.TUESDAY; "三" -> Calendar.WEDNESDAY
    "四" -> Calendar.THURSDAY; "五" -> Calendar.FRIDAY; "六" -> Calendar.SATURDAY
    "日", "天" -> Calendar.SUNDAY; "七" -> Calendar.SUNDAY; else -> null
}

/** 识别日期，返回 (日历, 距今天数)。支持「下周二」「下星期二」等写法。 */
internal fun parseDate(text: String, now: Calendar): Pair<Calendar, Int> {
    val day = Calendar.getInstance().apply { timeInMillis = now.timeInMillis }
    // Month-day is tried before the bare-day pattern, so "3月5号" is not read as just the 5th. An
    // explicit date keeps the current year and reports offset 0.
    Regex("""(\d{1,2})\s*月\s*(\d{1,2})\s*[日号]?""").find(text)?.let { m ->
        val mo = m.groupValues[1].toIntOrNull() ?: 0; val d = m.groupValues[2].toIntOrNull() ?: 0
        if (mo in 1..12 && d in 1..31) { day.set(Calendar.MONTH, mo - 1); day.set(Calendar.DAY_OF_MONTH, d); return day to 0 }
    }
    Regex("""(\d{1,2})\s*[日号]""").find(text)?.let { m ->
        val d = m.groupValues[1].toIntOrNull() ?: 0
        if (d in 1..31) {
            val today = day.get(Calendar.DAY_OF_MONTH)
            // A bare day already past this month moves to next month. For example, on the 20th,
            // "5号" gives the 5th of next month.
            if (d < today) day.add(Calendar.MONTH, 1)
            day.set(Calendar.DAY_OF_MONTH, d); return day to 0
        }
    }
    dayOffsetOf(text)?.let { off ->
        if (off != 0) day.add(Calendar.DAY_OF_MONTH, off); return day to off
    }
    Regex("""(下周|下星期|下礼拜|本周|这周|这个星期|这星期|周|星期|礼拜)\s*([一二三四五六日天七])""").find(text)?.let { m ->
        val target = weekdayIndex(m.groupValues[2]) ?: return@let
        val nextWeek = m.groupValues[1].startsWith("下")
        val cur = day.get(Calendar.DAY_OF_WEEK); var delta = target - cur
        // Without "下", a weekday already past this week rolls forward 7 days, and today's weekday
        // gives 0.
        if (nextWeek) { delta += 7; if (cur != Calendar.SUNDAY && delta > 7) delta -= 7 } else if (delta < 0) delta += 7
        day.add(Calendar.DAY_OF_MONTH, delta); return day to delta
    }
    return day to 0
}

// ——— 时间（含时段词 + 阿拉伯数字） ———

private fun parseClock(rawHour: String, rawMin: String?, prefix: String): TimeTok? {
    var h = rawHour.toIntOrNull() ?: return null
    val m = when {
        rawMin.isNullOrBlank() -> 0
        rawMin == "半" -> 30; rawMin == "一刻" -> 15; rawMin == "三刻" -> 45
        else -> rawMin.toIntOrNull() ?: 0
    }
    // Hours above 24 are rejected. Afternoon or evening words add 12 only below 12, so "下午3点"
    // gives 15 and "中午1点" gives 13. 24 becomes 0.
    if (h > 24 || m > 59) return null
    if ((prefix.contains("下午") || prefix.contains("晚上") || prefix.contains("傍晚") || prefix.contains("夜")) && h < 12) h += 12
    if (prefix.contains("中午") && h in 1..2) h += 12
    if (h == 24) h = 0
    return TimeTok(h, m)
}

internal fun findTimes(clause: String): List<TimeTok> {
    val out = ArrayList<TimeTok>()
    val re = Regex("""(上午|下午|晚上|夜里|夜间|凌晨|中午|早上|早晨|傍晚|晚|早)?\s*(\d{1,2})\s*[:：点时]\s*(\d{1,2}|半|一刻|三刻)?""")
    for (m in re.findAll(clause)) {
        parseClock(m.groupValues[2], m.groupValues[3], m.groupValues[1])?.let { out.add(it) }
    }
    return out
}

// ——— 班别 ———

internal fun shiftOf(text: String): Int = when {
    Regex("""值班|值夜班|夜班|听班|一线班""").containsMatchIn(text) -> 1
    Regex("""二值|叫回|返台|被叫|急诊叫""").containsMatchIn(text) -> 2
    Regex("""周末|择期|加班手术""").containsMatchIn(text) -> 3
    else -> 0
}

/** 返回 base 后移 days 天的副本（绝不复用调用方的 Calendar）。 */
internal fun addDays(base: Calendar, days: Int): Calendar =
    Calendar.getInstance().apply { timeInMillis = base.timeInMillis; add(Calendar.DAY_OF_MONTH, days) }

/**
 * Expects "yyyy-MM-dd HH:mm" and returns "HH:mm". If there is no space, it returns the first 5
 * characters.
 */
internal fun hmOf(dt: String): String = dt.substringAfter(' ').take(5)
