package cn.valnemex.app.ui

import cn.valnemex.app.data.WorkInterval
import java.util.Calendar

object WorkVoiceParser {

    fun parse(textRaw: String, now: Calendar = Calendar.getInstance()): WorkVoiceParse {
        val text = normalize(textRaw.trim())
        val warnings = mutableListOf<String>()

        // 1) 日期锚点
        val (day) = parseDate(text, now)

        // 2) 从句切分：逗号/句号/分号/换行/顿号
        val clauses = text.split(Regex("""[,，。；;、\n]"""))
            .map { it.trim() }.filter { it.isNotBlank() }

        val rest = mutableListOf<WorkInterval>()
        val official = mutableListOf<WorkInterval>()
        val extra = mutableListOf<WorkInterval>()
        val workClauseTimes = mutableListOf<TimeTok>()

        for (clause in clauses) {
            val isRest = Regex("休息|午休|吃饭|用餐|小憩|眯一会").containsMatchIn(clause)
            val isOfficial = Regex("公务|开会|会议|培训|学习|教学|办公|谈话|谈话室").containsMatchIn(clause)
            val isExtra = Regex("兼台|顶台|加台|替台|补台|支援|帮台").containsMatchIn(clause)
            val ct = findTimes(clause)
            // Clauses with no keyword only feed the main shift times; just the first two are used.
            if (!isRest && !isOfficial && !isExtra) {
                workClauseTimes.addAll(ct); continue
            }
            if (ct.size >= 2) {
                var a = ct[0]; var b = ct[1]
                // 第二个时刻比第一个小（第一个≥10点、相差≤6小时）→ 第二个按下午计
                if (b.hour < a.hour && a.hour >= 10 && a.hour - b.hour <= 6) b = TimeTok(b.hour + 12, b.minute)
                val rs = dt(day, a.hour, a.minute)
                // An end at or before the start rolls to the next day, so equal times give a
                // 24-hour span.
                val cross = b.hour * 60 + b.minute <= a.hour * 60 + a.minute
                val re = dt(if (cross) addDays(day, 1) else day, b.hour, b.minute)
                // A clause matching several keywords counts as rest before official before extra.
                when {
                    isRest -> rest.add(WorkInterval(rs, re))
                    isOfficial -> official.add(WorkInterval(rs, re))
                    else -> {
                        val kw = Regex("兼台|顶台|加台|替台|补台|支援|帮台").find(clause)?.value ?: "兼台"
                        extra.add(WorkInterval(rs, re, kw))
                    }
                }
            } else warnings += "「${clause.take(12)}」没听清起止时间，未加入草稿"
        }

        // 3) 班次 + 默认时间：值班 → 18:00–次日08:00；其余 → 08:00–18:00
        val shift = shiftOf(text)
        var ws = workClauseTimes.getOrNull(0)
        var we = workClauseTimes.getOrNull(1)
        when {
            ws == null && we == null -> {
                if (shift == 1) { ws = TimeTok(18, 0); we = TimeTok(8, 0); warnings += "未识别到具体时间，已按值班 18:00–次日 08:00 预填，请核对" }
                else { ws = TimeTok(8, 0); we = TimeTok(18, 0); warnings += "未识别到具体时间，已按 08:00–18:00 预填，请核对" }
            }
            // Example: 20:30 gives 04:30, which the day roll below moves to the next day.
            ws != null && we == null -> { we = TimeTok((ws.hour + 8) % 24, ws.minute); warnings += "只识别到一个时间，已按 +8 小时预填下班时间，请核对" }
        }
        // Neither value can be null here: a null ws means no times at all, which the first branch
        // fills, and a ws without we is filled by the second.
        val wsv = ws!!
        val start = dt(day, wsv.hour, wsv.minute)
        val weDay = if (we!!.hour * 60 + we.minute <= wsv.hour * 60 + wsv.minute) addDays(day, 1) else day
        val end = dt(weDay, we.hour, we.minute)

        if (shift == 1) {
            // Wraps around midnight: 18:00→08:00 gives (480 − 1080 + 1440) % 1440 = 840 min, 14.0
            // h. Equal times give 0, not 24.
            val d = ((we.hour * 60 + we.minute) - (wsv.hour * 60 + wsv.minute) + 1440) % 1440 / 60.0
            if (d > 16.0) warnings += "值班跨度超过 16 小时，请确认是否跨天"
        }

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
