package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.MainActivity
import cn.valnemex.app.data.DoctorInfo
import cn.valnemex.app.data.Reviewer
import kotlin.Pair

private val SHIFT_NAMES = listOf("普通", "值班", "叫回", "周末择期")

// ════════════════════════════════════════════════════════════════════════════════════════
// 手动填报主屏
// ════════════════════════════════════════════════════════════════════════════════════════
@Composable
fun WorkFormScreen(reviewers: List<Reviewer>, doctors: List<DoctorInfo>, opPoints: List<Pair<String, Double>>,
                   initialVoice: String? = null, onVoiceConsumed: () -> Unit = {},
                   onBack: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    // The form state is kept as MutableState holders, not only as delegated vars, because submit()
    // takes the holders themselves (reviewerState, isWorkState, errState, submittingState and
    // others) and reads or writes them outside this composable.
    val isWorkState = remember { mutableStateOf(true) }
    var isWork by isWorkState     // 工时卡 / 手术登记
    // The counter starts at 1 to match the id of the first card. Cards confirmed from a voice
    // parse take ++seq, so the first one added gets id 2. newCard() is handed the same holder.
    val seqState = remember { mutableStateOf(1L) }
    var seq by seqState
    val reviewerState = remember { mutableStateOf<Reviewer?>(null) }
    var reviewer by reviewerState
    var showReviewerPicker by remember { mutableStateOf(false) }
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errState = remember { mutableStateOf("") }
    var err by errState
    var voiceBusy by remember { mutableStateOf(false) }
    var voiceParse by remember { mutableStateOf<WorkVoiceParse?>(null) }
    var toast by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // 语音转写回来后解析 → 弹确认
    LaunchedEffect(initialVoice) {
        // The effect runs again only when initialVoice changes. A null or blank value does
        // nothing, and onVoiceConsumed is not called for it.
        if (!initialVoice.isNullOrBlank()) {
            // Any exception from the parser becomes null here, so a parse failure shows the inline
            // error instead of crashing the screen.
            voiceParse = runCatching { WorkVoiceParser.parse(initialVoice) }.getOrNull()
            if (voiceParse == null) err = "语音内容解析失败，请手动填写"
            // This is called after a parse, whether it worked or failed, so the caller can clear
            // the text it passed in.
            onVoiceConsumed()
        }
    }

    // Both draft lists are remembered whatever the tab is, so switching between the work card and
    // surgery tabs keeps each side's entries. submit() gets both lists and isWorkState.
    val cards = remember { mutableStateListOf(WorkCardDraft(1L, todayStr(), "08:00", "17:30")) }
    val items = remember { mutableStateListOf(CaseDraft("09:00", "11:00", emptyList(), emptyList())) }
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
            // This extra fixed spacer offsets the back button on the left, so the title sits near
            // the center of the row.
            Spacer(Modifier.width(64.dp))
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)
        ) {
            // 大类切换
            Row {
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
                                        // voiceBusy is reset before parsing. Blank text or a parse
                                        // failure here just ends the busy state and sets no error,
                                        // unlike the incoming-voice path above.
                                        if (text.isNotBlank()) voiceParse = runCatching { WorkVoiceParser.parse(text) }.getOrNull() } }
                                    if (!activity.hasAudioPermission) {
                                        // A denied permission must clear voiceBusy, or the button
                                        // would stay disabled.
                                        activity.requestRecordPermission { ok -> if (ok) go() else voiceBusy = false }
                                    } else go()
                                },
                                enabled = !voiceBusy,
                                shape = RoundedCornerShape(12.dp)
                            ) { Text(if (voiceBusy) "识别中…" else "🎤 录音识别", fontSize = 12.5.sp) }
                        }
                        // toast is set only when a voice parse that found rest dates is confirmed.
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
                    WorkCardEditor(c, i, showRemove = cards.size > 1,
                        onChange = { cards[i] = it },
                        onRemove = { cards.removeAt(i) })
                    Spacer(Modifier.height(10.dp))
                }
                OutlinedButton(onClick = { cards.add(newCard(seqState)) },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Text("➕ 继续录入一张卡")
                }
            } else {
                // ── 手术登记 ──
                Text("每台可填时段、项目和参与人，参与人可各自改时段",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                Spacer(Modifier.height(8.dp))
                // Input is capped at ten characters. Nothing else about the date format is checked
                // here.
                OutlinedTextField(caseDate, { caseDate = it.take(10) },
                    label = { Text("填报日期") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii))
                Spacer(Modifier.height(8.dp))
                // As with cards, remove is hidden for the last remaining item, so at least one
                // case is always present.
                items.forEachIndexed { i, d ->
                    CaseItemCard(d, i, opPoints, doctors,
                        showRemove = items.size > 1, onRemove = { items.removeAt(i) },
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
                    // The number keyboard is only a hint. The value is kept as the raw typed
                    // string and handed to submit() unparsed.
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
            // The button is disabled while the submitting flag is set, which blocks a second
            // submit during one in flight.
            Button(
                onClick = { submit(scope, cards, items, reviewerState, isWorkState, gastroState, stellateState,
                    caseDateState, errState, submittingState, onDone) },
                modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !submitting,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(when {
                    submitting -> "提交中…"
                    // The label follows cards.size, so it updates as cards are added or removed.
                    isWork -> "提交 ${cards.size} 张工时卡（进入审核流）"
                    else -> "提交手术登记（进入审核流）"
                })
            }
            Spacer(Modifier.height(30.dp))
        }
    }

    // 审核人选择器
    if (showReviewerPicker) {
        // The picker reports null on cancel. The dialog closes either way, and the previously
        // chosen reviewer stays.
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
                TextButton(onClick = {
                    for (nc in vp.cards) cards.add(nc.copy(id = ++seq))
                    if (vp.restDates.isNotEmpty())
                        toast = "已识别休暇：${vp.restDates.joinToString(",")}（排班页可设置）"
                    voiceParse = null
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { voiceParse = null }) { Text("取消") } },
            title = { Text("语音填报确认") },
            text = {
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    Text(vp.summary, fontSize = 13.sp, lineHeight = 19.sp)
                    // Warnings from the parser are listed only when there are any. They do not
                    // block confirming.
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
