/*
 * Lists the signed-in user's work-hour records and surgery registrations with their audit state,
 * and lets the user delete a record or resubmit a rejected one. One effect loads reviewers,
 * doctors and op points for the entry form, once per user id. A second effect reloads both lists
 * whenever reloadKey changes, and every successful action or form submission increments that key.
 * While showForm is set, the form replaces the whole list view, but the state remembered here
 * persists. Delete and resubmit each go through a dialog driven by a (kind, id) state pair.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.CaseRecord
import cn.valnemex.app.data.DoctorInfo
import cn.valnemex.app.data.Reviewer
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.UserInfo
import cn.valnemex.app.data.WorkRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 审核状态 → 中文名与颜色。 */
private fun auditLabel(status: String): Pair<String, Color> = when (status) {
    "approved" -> "已通过" to BrandTeal
    "rejected" -> "已驳回" to Color(0xFFD93025)
    else -> "待审核" to BrandOrange
}

/** 我的工作记录：工时与手术登记、审核状态；删除、驳回后重新提交、打开填报页。 */
@Suppress("UNCHECKED_CAST")
@Composable
fun WorkScreen(user: UserInfo, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // 助手回复里记工作的草稿（VoiceFillBus）：有就直接打开填报页，交给 initialVoice 解析
    var voiceText by remember { mutableStateOf(VoiceFillBus.take()) }
    // A waiting draft opens the form immediately on first composition.
    var showForm by remember { mutableStateOf(voiceText != null) }
    var works by remember { mutableStateOf<List<WorkRecord>>(emptyList()) }
    var cases by remember { mutableStateOf<List<CaseRecord>>(emptyList()) }
    var reviewers by remember { mutableStateOf<List<Reviewer>>(emptyList()) }
    var doctors by remember { mutableStateOf<List<DoctorInfo>>(emptyList()) }
    // Op points are name/value pairs passed through to the form unchanged.
    var opPoints by remember { mutableStateOf<List<Pair<String, Double>>>(emptyList()) }
    var showCases by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var msg by remember { mutableStateOf("") }
    // Incrementing this restarts the list-loading effect; this is the only refresh path.
    var reloadKey by remember { mutableIntStateOf(0) }
    // (kind, id)：kind 为 "work" 或 "case"
    var deleting by remember { mutableStateOf<Pair<String, Int>?>(null) }
    // A non-null value shows the reviewer picker for that record.
    var resubmitting by remember { mutableStateOf<Pair<String, Int>?>(null) }

    // 填报页要的审核人、医生和手术点数，各自失败时留空
    LaunchedEffect(user.id) {
        // The token is read once, before switching to IO.
        val token = Session.token
        withContext(Dispatchers.IO) {
            // Each call is wrapped on its own, so one failure leaves only that list empty; the
            // three calls run in sequence within one IO block.
            Triple(runCatching { Api.reviewers(token) }.getOrNull(), runCatching { Api.doctors(token) }.getOrNull(),
                runCatching { Api.opPoints(token) }.getOrNull())
        }.let { (r, d, p) -> reviewers = r.orEmpty(); doctors = d.orEmpty(); opPoints = p.orEmpty() }
    }
    // Also runs on first composition with key 0. Works and cases load one after the other; a
    // failure keeps the previous list, and if both fail the second message is the one shown.
    LaunchedEffect(reloadKey) {
        loading = true
        val token = Session.token
        // The block's result replaces works only on success; msg is not cleared on success, so an
        // earlier status such as a deletion notice stays visible.
        runCatching { withContext(Dispatchers.IO, WorksLoadLambda(token, null) as suspend CoroutineScope.() -> List<WorkRecord>) }
            .onSuccess { works = it }.onFailure { msg = it.message ?: "加载失败" }
        runCatching { withContext(Dispatchers.IO, CasesLoadLambda(token, null) as suspend CoroutineScope.() -> List<CaseRecord>) }
            .onSuccess { cases = it }.onFailure { msg = it.message ?: "加载失败" }
        loading = false
    }

    // Runs a mutation on IO. On success it shows done and bumps reloadKey so both lists refetch;
    // on failure it shows the error and leaves the lists as they are.
    fun act(block: suspend CoroutineScope.() -> Unit, done: String) {
        scope.launch {
            runCatching { withContext(Dispatchers.IO, block) }
                .onSuccess { msg = done; reloadKey++ }
                .onFailure { msg = it.message ?: "操作失败" }
        }
    }

    // Returning here means neither the list nor the dialogs are composed while the form is open.
    if (showForm) {
        // onVoiceConsumed clears the draft, so reopening the form later starts blank; onDone
        // closes the form, shows its message and triggers a reload.
        WorkFormScreen(reviewers, doctors, opPoints, initialVoice = voiceText, onVoiceConsumed = { voiceText = null },
            onBack = { showForm = false }, onDone = { m -> showForm = false; msg = m; reloadKey++ })
        return
    }

    Column(Modifier.fillMaxSize()) {
        SubPageBar("工作记录", onBack) {
            TextButton(onClick = { showForm = true }) { Text("＋ 填报", color = BrandBlue) }
        }
        Row(Modifier.padding(horizontal = 14.dp)) {
            FilterChip(selected = !showCases, onClick = { showCases = false },
                label = { Text("🕒 工时记录 ${works.size}", fontSize = 13.sp) })
            Spacer(Modifier.width(6.dp))
            FilterChip(selected = showCases, onClick = { showCases = true },
                label = { Text("🩺 手术登记 ${cases.size}", fontSize = 13.sp) })
        }
        if (msg.isNotBlank()) {
            Text(msg, color = BrandBlue, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The placeholder depends only on the active list, so one empty list shows it even
            // while the other has rows.
            val empty = if (showCases) cases.isEmpty() else works.isEmpty()
            if (empty) item {
                Text(if (loading) "加载中…" else "还没有记录，点右上角「＋ 填报」",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
            }
            // The "w" and "c" prefixes keep work and case keys in separate namespaces even when
            // their numeric ids collide.
            if (!showCases) items(works, key = { "w" + it.id }) { w ->
                val end = (if (w.endDate.isNotBlank() && w.endDate != w.date) w.endDate.drop(5) + " " else "") + w.endTime
                // The extra-reason line is appended only when that text is non-blank.
                RecordCard("${w.date} · ${w.shiftLabel}",
                    listOf("${w.startTime} → $end") + listOfNotNull(w.extraReason.takeIf { it.isNotBlank() }?.let { "兼台：$it" }),
                    w.auditStatus, w.auditNote, w.auditBy,
                    onDelete = { deleting = "work" to w.id }, onResubmit = { resubmitting = "work" to w.id })
            } else items(cases, key = { "c" + it.id }) { c ->
                RecordCard("${c.date} · 手术 ${c.items.size} 台",
                    c.items.map { "${it.start}–${it.end} ${it.ops.joinToString("、")} · ${it.doctors.joinToString("、") { d -> d.name }}" } +
                        listOfNotNull(c.quickText.takeIf { it.isNotBlank() }),
                    c.auditStatus, c.auditNote, c.auditBy,
                    onDelete = { deleting = "case" to c.id }, onResubmit = { resubmitting = "case" to c.id })
            }
            // A trailing spacer keeps the last card clear of the screen edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    // The dialog state is cleared before the action starts, so the dialog closes at once; work and
    // case deletes use different calls.
    deleting?.let { (kind, id) ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    if (kind == "work") act(WorkDeleteLambda(id, null) as suspend CoroutineScope.() -> Unit, "已删除")
                    else act({ Api.caseDelete(Session.token, id) }, "已删除")
                }) { Text("确认删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
            title = { Text("删除这条记录？") },
        )
    }
    // The picker calls back with null on cancel; resubmitting is cleared in both cases, and the
    // action runs only when a reviewer was chosen.
    resubmitting?.let { (kind, id) ->
        ReviewerPickerDialog(reviewers) { r ->
            resubmitting = null
            if (r != null) act(ResubmitLambda(kind, id, r, null) as suspend CoroutineScope.() -> Unit, "已重新提交给 ${r.name}，等待审核")
        }
    }
}

/**
 * Any status other than approved or rejected shows as pending. The resubmit button appears only
 * for rejected records, while delete is always offered.
 */
@Composable
private fun RecordCard(
    title: String, lines: List<String>, status: String, note: String, auditBy: String,
    onDelete: () -> Unit, onResubmit: () -> Unit,
) {
    val (label, color) = auditLabel(status)
    ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The badge background is the status colour at 12% alpha behind text of the full
                // colour.
                Text(label, color = color, fontSize = 11.sp, modifier = Modifier
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp))
            }
            lines.forEach { Text(it, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (auditBy.isNotBlank()) Text("审核人：$auditBy", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (note.isNotBlank()) Text("审核意见：$note", fontSize = 12.sp, color = color)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (status == "rejected") TextButton(onClick = onResubmit) { Text("重新提交", color = BrandBlue) }
                TextButton(onClick = onDelete) { Text("删除", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
