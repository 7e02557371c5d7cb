/*
 * Collects a doctor's workload as either time cards or surgery records, and sends the whole batch
 * to one chosen reviewer. WorkFormScreen keeps each piece of form state in a remembered
 * MutableState holder. It hands these holders, not their values, to the top-level functions
 * fillCard, validate and submit, which read and write them directly. Spoken input follows one
 * path: transcribed text goes to WorkVoiceParser.parse, the result opens a confirm dialog, and on
 * confirm fillCard fills a blank draft card or adds a new one. Submitting first runs validate,
 * which writes the first error to err; only an empty result starts the IO upload and the onDone
 * callback.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.util.Base64
import androidx.compose.foundation.clickable
import cn.valnemex.app.MainActivity
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.DoctorInfo
import cn.valnemex.app.data.Reviewer
import cn.valnemex.app.data.Session
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 日期 YYYY-MM-DD、时刻 HH:mm 的格式检查（validate 用）。 */
internal val DATE_RE = Regex("""\d{4}-\d{2}-\d{2}""")
/**
 * The hour part [01]?\d accepts an optional leading 0 or 1, so "8:05", "08:05" and "19:59" match.
 * "24:00", "8:5" and "08:05:00" do not, because matches needs the whole string to fit.
 */
internal val TIME_RE = Regex("""([01]?\d|2[0-3]):[0-5]\d""")

/** 今天，YYYY-MM-DD。 */
internal fun todayStr(): String = ymd(Calendar.getInstance())

// ════════════════════════════════════════════════════════════════════════════════════════
// 手动填报主屏
// ════════════════════════════════════════════════════════════════════════════════════════
@Composable
fun WorkFormScreen(reviewers: List<Reviewer>, doctors: List<DoctorInfo>, opPoints: List<Pair<String, Double>>,
                   initialVoice: String? = null, onVoiceConsumed: () -> Unit = {},
                   onBack: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    // A null activity (the context is not a MainActivity) makes the record button return at once,
    // so voice input silently does nothing.
    val activity = context as? MainActivity
    // Holders such as isWorkState are kept as objects, next to their delegated vars, so that
    // submit and fillCard can read and change the same state the UI shows.
    val isWorkState = remember { mutableStateOf(true) }
    var isWork by isWorkState     // 工时卡 / 手术登记
    // The counter for card keys. It starts at 1 because the first card below is built with key 1,
    // so the first newCard call yields 2.
    val seqState = remember { mutableStateOf(1L) }
    var seq by seqState
    val reviewerState = remember { mutableStateOf<Reviewer?>(null) }
    var reviewer by reviewerState
    // Only this composable reads or writes the picker flag; the dialog's callback always closes
    // it.
    var showReviewerPicker by remember { mutableStateOf(false) }
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errState = remember { mutableStateOf("") }
    var err by errState
    // Stays true while recording or transcribing runs, which disables the record button. Every
    // callback path below turns it back to false.
    var voiceBusy by remember { mutableStateOf(false) }
    // A non-null value shows the voice confirm dialog. Setting it back to null, by cancel, dismiss
    // or fillCard, closes the dialog.
    val voiceParseState = remember { mutableStateOf<WorkVoiceParse?>(null) }
    var voiceParse by voiceParseState
    val toastState = remember { mutableStateOf("") }
    var toast by toastState
    // This scope belongs to the composition, so a submit coroutine still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // 语音转写回来后解析 → 弹确认
    LaunchedEffect(initialVoice) {
        // Runs again whenever initialVoice changes. Calling onVoiceConsumed after parsing lets the
        // caller clear the text, so the same transcript is not parsed twice.
        if (!initialVoice.isNullOrBlank()) {
            // runCatching turns a parser exception into null, and the next line shows the
            // manual-entry message for that case.
            voiceParse = runCatching { WorkVoiceParser.parse(initialVoice) }.getOrNull()
            if (voiceParse == null) err = "语音内容解析失败，请手动填写"
            onVoiceConsumed()
        }
    }

    // Both lists start with one draft so the editors are never empty. Their delete buttons stay
    // hidden while only one entry is left.
    val cards = remember { mutableStateListOf(WorkCardDraft(1L, todayStr(), "08:00", "17:30")) }
    val items = remember { mutableStateListOf(CaseDraft("09:00", "11:00", emptyList(), emptyList())) }
    // caseDate is used only in surgery mode. validate checks it against DATE_RE and it is handed
    // to submitWorkForm.
    val caseDateState = remember { mutableStateOf(todayStr()) }
    var caseDate by caseDateState
    val gastroState = remember { mutableStateOf("") }
    var gastro by gastroState
    val stellateState = remember { mutableStateOf("") }
    var stellate by stellateState

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回", fontSize = 14.sp) }
            Spacer(Modifier.weight(1f))
            Text("工作量填报", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            // The two weighted spacers split the free width equally. This extra 64dp on the right
            // offsets the back button's width, so the title sits near the centre.
            Spacer(Modifier.width(64.dp))
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)
        ) {
            // 大类切换
            Row {
                // Switching tabs only flips isWork. Cards and surgery drafts both stay in memory,
                // and validate and submit look only at the list for the current mode.
                FilterChip(selected = isWork, onClick = { isWork = true },
                    label = { Text("🕒 工时卡片", fontSize = 13.sp) })
                Spacer(Modifier.width(6.dp))
                FilterChip(selected = !isWork, onClick = { isWork = false },
                    label = { Text("🩺 手术登记", fontSize = 13.sp) })
            }

            if (isWork) {
                // ── 语音填报 ──
                Spacer(Modifier.height(8.dp))
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🎤", fontSize = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text("说一句，自动填卡", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Text("例：昨天值班18点到今天8点，中午12点到1点休息",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            }
                            Button(
                                onClick = {
                                    if (activity == null) return@Button
                                    voiceBusy = true
                                    val go = { activity.recordForTranscription { text -> voiceBusy = false
                                        // Blank text is ignored. A parse failure leaves voiceParse
                                        // null without setting err, unlike the LaunchedEffect path
                                        // above.
                                        if (text.isNotBlank()) voiceParse = runCatching { WorkVoiceParser.parse(text) }.getOrNull() } }
                                    if (!activity.hasAudioPermission) {
                                        // If permission is refused, busy is reset so the button
                                        // can be pressed again; go() runs only after a grant.
                                        activity.requestRecordPermission { ok -> if (ok) go() else voiceBusy = false }
                                    } else go()
                                },
                                enabled = !voiceBusy,
                                shape = RoundedCornerShape(12.dp)
                            ) { Text(if (voiceBusy) "识别中…" else "🎤 录音识别", fontSize = 12.5.sp) }
                        }
                        // toast is set when a voice parse is confirmed onto a card (fillCard).
                        // Nothing on this screen clears it.
                        if (toast.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(toast, color = MaterialTheme.colorScheme.primary, fontSize = 11.5.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            if (isWork) {
                // ── 多张工时卡 ──
                cards.forEachIndexed { i, c ->
                    WorkCardEditor(c, i, canDelete = cards.size > 1,
                        onChange = { cards[i] = it },
                        onDelete = { cards.removeAt(i) })
                    Spacer(Modifier.height(10.dp))
                }
                // newCard increments the shared counter, so each added card gets a key one higher
                // than the last one handed out.
                OutlinedButton(onClick = { cards.add(newCard(seqState)) },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Text("➕ 继续录入一张卡")
                }
            } else {
                // ── 手术登记 ──
                Text("每台可填时段、项目和参与人，参与人可各自改时段",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                Spacer(Modifier.height(8.dp))
                // take(10) limits input to the length of YYYY-MM-DD; the format itself is checked
                // only in validate.
                OutlinedTextField(caseDate, { caseDate = it.take(10) },
                    label = { Text("填报日期") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii))
                Spacer(Modifier.height(8.dp))
                items.forEachIndexed { i, d ->
                    CaseItemCard(d, i, opPoints, doctors,
                        canDelete = items.size > 1, onDelete = { items.removeAt(i) },
                        onChange = { items[i] = it })
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedButton(onClick = { items.add(CaseDraft("09:00", "11:00", emptyList(), emptyList())) },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Text("➕ 继续添加一台")
                }
                Spacer(Modifier.height(10.dp))
                FieldLabel("快速例数（没有明细时直接填例数）")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These fields accept any text. validate and the upload read them through
                    // toIntOrNull, so a blank or non-numeric value counts as 0.
                    OutlinedTextField(gastro, { gastro = it }, label = { Text("胃肠镜") },
                        modifier = Modifier.weight(1f), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(stellate, { stellate = it }, label = { Text("星状神经节") },
                        modifier = Modifier.weight(1f), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            }

            Spacer(Modifier.height(12.dp))
            // 审核人（提交必选）
            FieldLabel("审核人（本批全部记录统一提交给同一位）")
            OutlinedButton(onClick = { showReviewerPicker = true },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
                Text(reviewer?.name ?: "选择审核人（必选）", fontSize = 14.sp)
            }
            if (err.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Spacer(Modifier.height(14.dp))
            // The holders are passed rather than their values, so the coroutine in submit reads
            // the lists and fields as they are when the request is made.
            Button(
                onClick = { submit(scope, cards, items, reviewerState, isWorkState, gastroState, stellateState,
                    caseDateState, errState, submittingState, onDone) },
                modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !submitting,
                shape = RoundedCornerShape(12.dp)
            ) {
                // Shows the live card count in work mode; during submission the button is disabled
                // and shows the progress text.
                Text(when {
                    submitting -> "提交中…"
                    isWork -> "提交 ${cards.size} 张工时卡（进入审核流）"
                    else -> "提交手术登记（进入审核流）"
                })
            }
            Spacer(Modifier.height(30.dp))
        }
    }

    // 审核人选择器
    if (showReviewerPicker) {
        // A null pick means cancel, so the reviewer chosen before is kept.
        ReviewerPickerDialog(reviewers) { picked ->
            showReviewerPicker = false
            if (picked != null) reviewer = picked
        }
    }

    // 语音解析确认层
    voiceParse?.let { vp ->
        AlertDialog(
            onDismissRequest = { voiceParse = null },
            confirmButton = {
                TextButton(onClick = { fillCard(cards, seqState, voiceParseState, toastState, vp) }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { voiceParse = null }) { Text("取消") } },
            title = { Text("语音填报确认") },
            text = {
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    // summary and warnings come straight from the parse result; warnings are
                    // listed only if there are any.
                    Text(vp.summary, fontSize = 13.sp, lineHeight = 19.sp)
                    if (vp.warnings.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        vp.warnings.forEach { w ->
                            Text("· $w", color = BrandOrange, fontSize = 11.5.sp)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("确认后填进一张空卡，仍可修改；提交前请核对时间与班型。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        )
    }
}

/** Creates a blank draft card that takes the next sequence id. */
private fun newCard(seqState: MutableState<Long>): WorkCardDraft {
    // Writes back through the shared holder, so WorkFormScreen and fillCard get the same key
    // sequence. Example: seq 3 becomes 4, and the new card has key 4.
    var seq by seqState
    seq += 1
    return WorkCardDraft(key = seq, date = todayStr(), start = "08:00", end = "17:30")
}

/** 语音结果填入：优先合并到一张尚未语音填入的空白草稿卡，否则新增一张；不自动提交。 */
internal fun fillCard(
    cards: SnapshotStateList<WorkCardDraft>,
    seqState: MutableState<Long>,
    voiceParseState: MutableState<WorkVoiceParse?>,
    toastState: MutableState<String>,
    p: WorkVoiceParse,
) {
    var voiceParse by voiceParseState
    var toast by toastState
    // Picks the first card still as newCard left it (not filled by voice, nothing typed into it), so
    // manual edits and already-filled cards are never touched.
    val idx = cards.indexOfFirst { it == WorkCardDraft(it.key, todayStr(), "08:00", "17:30") }
    // A negative index means no card is still blank, so a new card is appended in the else branch.
    if (idx >= 0) {
        val c = cards[idx]
        // Only the text after the first space is kept, cut to five characters: "D 18:00:30" gives
        // "18:00", and "07:20" with no space stays "07:20". Interval lists from the parse replace
        // the card's lists rather than adding to them.
        cards[idx] = c.copy(
            date = p.date,
            start = p.start.substringAfter(' ').take(5),
            end = p.end.substringAfter(' ').take(5),
            shift = p.shift,
            rest = p.rest.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
            official = p.official.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
            extra = p.extra.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5), it.reason) },
            voiceFilled = true,
        )
    } else {
        // This branch takes a new key through newCard before overwriting the default fields, so
        // keys stay unique.
        cards.add(
            newCard(seqState).copy(
                date = p.date,
                start = p.start.substringAfter(' ').take(5),
                end = p.end.substringAfter(' ').take(5),
                shift = p.shift,
                rest = p.rest.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
                official = p.official.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5)) },
                extra = p.extra.map { IntervalDraft(it.start.substringAfter(' ').take(5), it.end.substringAfter(' ').take(5), it.reason) },
                voiceFilled = true,
            ),
        )
    }
    // Clearing the parse closes the confirm dialog. Nothing is submitted; the user still presses
    // the submit button.
    voiceParse = null
    toast = "已按语音填入草稿，请核对时间与班型后提交"
}

/** 录一段话 → 转写 → 解析，结果交给确认层；没听清或解析失败时给出提示。 */
private suspend fun parseVoice(
    voiceBusy: MutableState<Boolean>,
    err: MutableState<String>,
    parsed: MutableState<WorkVoiceParse?>,
) {
    // Recording and the speech-to-text request both run on the IO dispatcher. A null recording or
    // a failed request gives an empty string instead of an exception.
    val text = withContext(Dispatchers.IO) {
        val rec = Recorder.record(20000, 1000, 4000) ?: return@withContext ""
        runCatching { Api.asr(Session.token, Base64.encodeToString(rec.wav, Base64.NO_WRAP), rec.seconds) }.getOrDefault("")
    }
    // Busy is cleared before the result is checked, so the button is enabled again on every path,
    // including "not heard".
    voiceBusy.value = false
    if (text.isBlank()) { err.value = "没有听清，请再说一次"; return }
    // A parse exception becomes null, and the next line then sets the manual-entry message.
    parsed.value = runCatching { WorkVoiceParser.parse(text) }.getOrNull()
    if (parsed.value == null) err.value = "语音内容解析失败，请手动填写"
}

private fun startVoice(
    activity: MainActivity?,
    voiceBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    err: MutableState<String>,
    parsed: MutableState<WorkVoiceParse?>,
) {
    // Returns if a recording is already running, so two recordings cannot overlap.
    if (voiceBusy.value) return
    // With a null activity, ensureMic is never called and the busy flag stays false.
    activity?.ensureMic { ok ->
        if (!ok) { err.value = "需要麦克风权限才能语音填报"; return@ensureMic }
        // Busy is set and the old error cleared only after the permission callback reports
        // success.
        voiceBusy.value = true
        err.value = ""
        scope.launch { parseVoice(voiceBusy, err, parsed) }
    }
}

// Returns the first validation error, or an empty string when the form is valid.
internal fun validate(
    cards: SnapshotStateList<WorkCardDraft>,
    items: SnapshotStateList<CaseDraft>,
    reviewer: MutableState<Reviewer?>,
    isWork: MutableState<Boolean>,
    gastroStr: MutableState<String>,
    stellateStr: MutableState<String>,
    caseDate: MutableState<String>,
): String {
    // Checks run in a fixed order and the first failure wins: reviewer first, then the fields of
    // the current mode.
    if (reviewer.value == null) return "请选择审核人"
    if (isWork.value) {
        if (cards.isEmpty()) return "至少填一张工时卡"
        // Errors name cards counting from 1. Example: a bad end time on the second card returns
        // the message for card 2 and skips the cards after it.
        cards.forEachIndexed { i, w ->
            if (!DATE_RE.matches(w.date)) return "第 ${i + 1} 张卡日期格式应为 YYYY-MM-DD"
            if (!TIME_RE.matches(w.start) || !TIME_RE.matches(w.end)) return "第 ${i + 1} 张卡时间格式应为 HH:mm（如 08:00）"
            (w.rest + w.official + w.extra).forEach { s ->
                if (!TIME_RE.matches(s.start) || !TIME_RE.matches(s.end)) return "第 ${i + 1} 张卡的时段格式应为 HH:mm"
            }
        }
    } else {
        // Non-numeric or blank quick counts become 0, which only matters in the completeness check
        // at the end of this branch.
        val gs = gastroStr.value.toIntOrNull() ?: 0
        val sn = stellateStr.value.toIntOrNull() ?: 0
        if (!DATE_RE.matches(caseDate.value)) return "手术日期格式应为 YYYY-MM-DD"
        // Time formats are checked on every item, even items that have no operations or
        // participants yet.
        if (items.any { !TIME_RE.matches(it.start) || !TIME_RE.matches(it.end) }) return "手术时段格式应为 HH:mm"
        if (items.any { it.docs.any { d -> !TIME_RE.matches(d.start) || !TIME_RE.matches(d.end) } }) return "参与人时段格式应为 HH:mm"
        // An item counts as complete only with at least one operation and at least one
        // participant.
        val hasItems = items.any { it.ops.isNotEmpty() && it.docs.isNotEmpty() }
        // Example: no complete item, gastro "abc" (0) and stellate "2" passes; "0" and "" fails.
        if (!hasItems && gs <= 0 && sn <= 0) return "请至少完整填写一台手术（项目+参与人），或填写快速例数"
    }
    return ""
}

private fun submit(
    scope: CoroutineScope,
    cards: SnapshotStateList<WorkCardDraft>,
    items: SnapshotStateList<CaseDraft>,
    reviewer: MutableState<Reviewer?>,
    isWork: MutableState<Boolean>,
    gastroStr: MutableState<String>,
    stellateStr: MutableState<String>,
    caseDate: MutableState<String>,
    err: MutableState<String>,
    submitting: MutableState<Boolean>,
    onDone: (String) -> Unit,
) {
    // Storing the result also clears an earlier error when the form is now valid.
    err.value = validate(cards, items, reviewer, isWork, gastroStr, stellateStr, caseDate)
    if (err.value.isNotBlank()) return
    // The flag disables the submit button until the coroutine finishes, so the batch cannot be
    // sent twice while in flight.
    submitting.value = true
    scope.launch {
        // The token is read once before the IO switch, and that same value goes to submitWorkForm.
        val token = Session.token
        // runCatching wraps both the thread switch and submitWorkForm, so any exception thrown
        // during the upload becomes a failure result instead of crashing the coroutine.
        val res = runCatching { withContext(Dispatchers.IO) { submitWorkForm(cards, token, items, isWork, reviewer, caseDate, gastroStr, stellateStr) } }
        // Reset before branching, so the button is enabled again after both success and failure.
        submitting.value = false
        if (res.isSuccess) {
            // The count is read after the upload, from the same list that was sent.
            onDone(if (isWork.value) "已提交 ${cards.size} 条工时，等待审核" else "手术登记已提交，等待审核")
        } else {
            // Shows the exception's own message, or a generic text when it has none.
            err.value = res.exceptionOrNull()?.message ?: "提交失败"
        }
    }
}

/**
 * A card's shift is an index into this list: chip i is selected when card.shift == i, and tapping
 * it stores i.
 */
private val SHIFT_NAMES = listOf("普通", "值班", "叫回", "周末择期")

// region ========== 工时卡编辑器 ==========

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun WorkCardEditor(
    card: WorkCardDraft,
    index: Int,
    canDelete: Boolean,
    onChange: (WorkCardDraft) -> Unit,
    onDelete: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = shape) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "工时卡 ${index + 1}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The badge appears while voiceFilled is true; editing the date, times or shift
                // sets it back to false.
                if (card.voiceFilled) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "语音填入",
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                // canDelete is false for the last remaining card, so the list can never become
                // empty from this editor.
                if (canDelete) {
                    TextButton(onClick = onDelete) { Text("删除") }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The date is not trimmed or cut to a length here, unlike the surgery date; validate
            // checks its format.
            OutlinedTextField(
                value = card.date,
                onValueChange = { onChange(card.copy(date = it, voiceFilled = false)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("上班日期 YYYY-MM-DD") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = card.start,
                    onValueChange = { onChange(card.copy(start = it, voiceFilled = false)) },
                    modifier = Modifier.weight(1f),
                    label = { Text("上班 HH:MM") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = card.end,
                    onValueChange = { onChange(card.copy(end = it, voiceFilled = false)) },
                    modifier = Modifier.weight(1f),
                    label = { Text("下班 HH:MM") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.Top,
                maxItemsInEachRow = Int.MAX_VALUE,
            ) {
                // Exactly one chip is selected at a time, since shift holds one index.
                SHIFT_NAMES.forEachIndexed { i, n ->
                    FilterChip(
                        selected = card.shift == i,
                        onClick = { onChange(card.copy(shift = i, voiceFilled = false)) },
                        label = { Text(n) },
                    )
                }
            }

            // Segment edits copy only the list and leave voiceFilled as it was, unlike the date,
            // time and shift fields above.
            SegmentEditor(
                "休息时段（不计入工时）",
                card.rest,
                false,
            ) { onChange(card.copy(rest = it)) }
            SegmentEditor(
                "公务时段（开会 / 培训 / 教学）",
                card.official,
                false,
            ) { onChange(card.copy(official = it)) }
            SegmentEditor(
                "兼台时段（顶台 / 加台 / 支援，填原因）",
                card.extra,
                true,
            ) { onChange(card.copy(extra = it)) }
        }
    }
}

// endregion

/** 多段编辑：每段为时间区间 HH:mm，可附原因。 */
@Composable
private fun SegmentEditor(
    title: String,
    list: List<IntervalDraft>,
    withReason: Boolean = false,
    onChange: (List<IntervalDraft>) -> Unit
) {
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp,
            modifier = Modifier.weight(1f)
        )
        TextButton(
            onClick = { onChange(list + IntervalDraft()) },
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
        ) {
            Text("+ 追加段", fontSize = 11.sp)
        }
    }
    list.forEachIndexed { idx, seg ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each edit builds a new list with only entry idx replaced and hands it to onChange.
            // The screen's state changes only through that callback.
            OutlinedTextField(
                value = seg.start,
                onValueChange = {
                    val next = list.toMutableList()
                    next[idx] = seg.copy(start = it.take(5))
                    onChange(next)
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("07:20") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall
            )
            OutlinedTextField(
                value = seg.end,
                onValueChange = {
                    val next = list.toMutableList()
                    next[idx] = seg.copy(end = it.take(5))
                    onChange(next)
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("08:24") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall
            )
            // Only the extra (兼台) list passes true, so only its rows get a reason field, capped at
            // 12 characters.
            if (withReason) {
                OutlinedTextField(
                    value = seg.reason,
                    onValueChange = {
                        val next = list.toMutableList()
                        next[idx] = seg.copy(reason = it.take(12))
                        onChange(next)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("如 输血") },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall
                )
            }
            // Removing by idx works because the list is rebuilt on each recomposition, so idx
            // matches the row on screen.
            IconButton(
                onClick = {
                    val next = list.toMutableList()
                    next.removeAt(idx)
                    onChange(next)
                },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = "删除段",
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════
//   多台手术卡片（日期下）
// ═══════════════════════════════════════════════════════════════

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun CaseItemCard(
    draft: CaseDraft,
    index: Int,
    opPoints: List<Pair<String, Double>>,
    doctors: List<DoctorInfo>,
    canDelete: Boolean,
    onDelete: () -> Unit,
    onChange: (CaseDraft) -> Unit,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(modifier = Modifier.padding(10.dp)) {
            // 标题行
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("第 ${index + 1} 台", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                if (canDelete) {
                    TextButton(onClick = onDelete) {
                        Text("移除", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                    }
                }
            }

            // 时间行
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Unlike SegmentEditor, the case times are not cut to a length; validate checks
                // them against TIME_RE.
                OutlinedTextField(
                    value = draft.start,
                    onValueChange = { onChange(draft.copy(start = it)) },
                    label = { Text("主麻开始") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                )
                OutlinedTextField(
                    value = draft.end,
                    onValueChange = { onChange(draft.copy(end = it)) },
                    label = { Text("结束") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                )
            }

            // 手术项目
            Spacer(Modifier.height(6.dp))
            FieldLabel("手术项目（可多选）")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Operations are stored by name, so tapping a chip toggles that name in or out of
                // ops. The score is only shown in the label.
                opPoints.forEach { (name, score) ->
                    FilterChip(
                        selected = draft.ops.contains(name),
                        onClick = {
                            onChange(
                                draft.copy(
                                    ops = if (draft.ops.contains(name)) draft.ops - name
                                    else draft.ops + name
                                )
                            )
                        },
                        label = { Text("$name $score", fontSize = 10.sp) },
                    )
                }
            }

            // 参与人 + 时段
            Spacer(Modifier.height(6.dp))
            FieldLabel("参与人（均分该台分值；可各自改时段）")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                doctors.forEach { doc ->
                    val chosen = draft.docs.any { it.doc.id == doc.id }
                    FilterChip(
                        selected = chosen,
                        onClick = {
                            onChange(
                                draft.copy(
                                    docs = if (chosen) draft.docs.filter { it.doc.id != doc.id }
                                    else draft.docs + CaseDoctorDraft(doc, draft.start, draft.end)
                                )
                            )
                        },
                        label = { Text(doc.name, fontSize = 11.sp) },
                    )
                }
            }

            // 每位参与人的时段
            draft.docs.forEachIndexed { i, cd ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 64dp width keeps the time fields aligned across rows; long names
                    // are cut to one line.
                    Text(cd.doc.name, fontSize = 11.5.sp, maxLines = 1, modifier = Modifier.width(64.dp))
                    OutlinedTextField(
                        value = cd.start,
                        onValueChange = { v ->
                            onChange(draft.copy(docs = draft.docs.toMutableList().also { it[i] = cd.copy(start = v) }))
                        },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = cd.end,
                        onValueChange = { v ->
                            onChange(draft.copy(docs = draft.docs.toMutableList().also { it[i] = cd.copy(end = v) }))
                        },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════
//   字段标签
// ═══════════════════════════════════════════════════════════════

@Composable
private fun FieldLabel(text: String) {
    Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 4.dp))
}

// ═══════════════════════════════════════════════════════════════
//   审核人选择
// ═══════════════════════════════════════════════════════════════

/** 选一位审核人；取消时回调 null。 */
@Composable
internal fun ReviewerPickerDialog(reviewers: List<Reviewer>, onPick: (Reviewer?) -> Unit) {
    // The dialog has no confirm action: tapping a row returns that reviewer at once, while cancel
    // or dismiss returns null.
    AlertDialog(
        onDismissRequest = { onPick(null) },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { onPick(null) }) { Text("取消") } },
        title = { Text("选择审核人") },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                // With an empty list the dialog shows only this notice, and the user can only
                // cancel.
                if (reviewers.isEmpty()) Text("暂无可选审核人", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                reviewers.forEach { r ->
                    Row(Modifier.fillMaxWidth().clickable { onPick(r) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Each row shows the reviewer's name, with the username on the right.
                        Text(r.name, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text(r.username, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
        }
    )
}
