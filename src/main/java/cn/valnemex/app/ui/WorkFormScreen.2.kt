package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valnemex.app.MainActivity
import cn.valnemex.app.data.Reviewer
import cn.valnemex.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun startVoice(
    activity: MainActivity?,
    voiceBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    err: MutableState<String>,
    parsed: MutableState<WorkVoiceParse?>,
) {
    // Ignores repeat taps while a parse is running. The flag is raised only after permission is
    // granted, so a denied prompt leaves it false.
    if (voiceBusy.value) return
    activity?.ensureMic { ok ->
        if (!ok) { err.value = "需要麦克风权限才能语音填报"; return@ensureMic }
        voiceBusy.value = true
        err.value = ""
        scope.launch { parseVoice(voiceBusy, err, parsed) }
    }
}

// Returns the first validation error, or an empty string when the form is valid.
private fun validate(
    cards: SnapshotStateList<WorkCardDraft>,
    items: SnapshotStateList<CaseDraft>,
    reviewer: MutableState<Reviewer?>,
    active: MutableState<Boolean>,
    gastroStr: MutableState<String>,
    stellateStr: MutableState<String>,
    cd: MutableState<String>,
): String {
    if (reviewer.value == null) return "请选择审核人"
    // Work-card mode checks only the cards. Surgery mode checks only the surgery fields and the
    // quick counts.
    if (active.value) {
        if (cards.isEmpty()) return "至少填一张工时卡"
        cards.forEachIndexed { i, w ->
            if (!DATE_RE.matches(w.date)) return "第 ${i + 1} 张卡日期格式应为 YYYY-MM-DD"
            if (!TIME_RE.matches(w.start) || !TIME_RE.matches(w.end)) return "第 ${i + 1} 张卡时间格式应为 HH:mm（如 08:00）"
            (w.rest + w.official + w.extra).forEach { s ->
                if (!TIME_RE.matches(s.start) || !TIME_RE.matches(s.end)) return "第 ${i + 1} 张卡的时段格式应为 HH:mm"
            }
        }
    } else {
        // Blank or non-numeric quick counts become zero, so only a positive count can replace a
        // full surgery entry.
        val gs = gastroStr.value.toIntOrNull() ?: 0
        val sn = stellateStr.value.toIntOrNull() ?: 0
        if (!DATE_RE.matches(cd.value)) return "手术日期格式应为 YYYY-MM-DD"
        if (items.any { !TIME_RE.matches(it.start) || !TIME_RE.matches(it.end) }) return "手术时段格式应为 HH:mm"
        if (items.any { it.docs.any { d -> !TIME_RE.matches(d.start) || !TIME_RE.matches(d.end) } }) return "参与人时段格式应为 HH:mm"
        // A surgery counts only with both procedures and participants. Half-filled ones still need
        // valid times.
        val hasItems = items.any { it.ops.isNotEmpty() && it.docs.isNotEmpty() }
        if (!hasItems && gs <= 0 && sn <= 0) return "请至少完整填写一台手术（项目+参与人），或填写快速例数"
    }
    return ""
}

private fun submit(
    scope: CoroutineScope,
    cards: SnapshotStateList<WorkCardDraft>,
    items: SnapshotStateList<CaseDraft>,
    reviewer: MutableState<Reviewer?>,
    active: MutableState<Boolean>,
    gastroStr: MutableState<String>,
    stellateStr: MutableState<String>,
    cd: MutableState<String>,
    err: MutableState<String>,
    submitting: MutableState<Boolean>,
    onDone: (String) -> Unit,
) {
    // Assigning the result also clears any earlier error once the form is valid.
    err.value = validate(cards, items, reviewer, active, gastroStr, stellateStr, cd)
    if (err.value.isNotBlank()) return
    submitting.value = true
    scope.launch {
        val token = Session.token
        val res = runCatching { withContext(Dispatchers.IO) { saveWork(cards, token, items, active, reviewer, cd, gastroStr, stellateStr) } }
        // Cleared before branching so the form unlocks after both success and failure.
        submitting.value = false
        if (res.isSuccess) {
            onDone(if (active.value) "已提交 ${cards.size} 条工时，等待审核" else "手术登记已提交，等待审核")
        } else {
            err.value = res.exceptionOrNull()?.message ?: "提交失败"
        }
    }
}
