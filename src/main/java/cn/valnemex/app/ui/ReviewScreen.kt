/*
 * Lists work records and surgery registrations awaiting the current user's review and sends
 * approve or reject decisions. One LaunchedEffect keyed on reload fetches both kinds and merges
 * them into one list of PendingItem wrappers, with work records first. decide sends a decision for
 * either kind and increments reload afterwards whatever the outcome. Rejection goes through a
 * dialog that requires a non-blank reason before calling decide, while approval calls it straight
 * from the card with an empty note. PendingCard draws the fields for each kind together with both
 * buttons.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 审核：待我审核的工作记录与手术登记，通过或驳回（驳回须写原因）。 */
@Composable
fun ReviewScreen(onBack: () -> Unit) {
    var items by remember { mutableStateOf<List<PendingItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    var rejecting by remember { mutableStateOf<PendingItem?>(null) }
    val scope = rememberCoroutineScope()

    // loading is true only during a fetch. The empty-list text waits for it so that text doesn't
    // appear before the first result arrives.
    LaunchedEffect(reload) {
        loading = true
        // The result is destructured into works and cases. The merged list keeps that order, works
        // first and then cases.
        runCatching { withContext(Dispatchers.IO) { Api.reviews(Session.token) } }
            .onSuccess { (works, cases) ->
                items = works.map { PendingWorkItem(it) } + cases.map { PendingCaseItem(it) }
                err = ""
            }
            .onFailure { err = it.message ?: "加载失败" }
        loading = false
    }

    // action is the string sent to the server. The success text checks only for "approve", so any
    // other action is reported as a rejection.
    fun decide(item: PendingItem, action: String, note: String) {
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Each kind goes to its own endpoint, carrying the id of the wrapped record.
                    when (item) {
                        is PendingWorkItem -> Api.reviewWork(Session.token, item.w.rec.id, action, note)
                        is PendingCaseItem -> Api.reviewCase(Session.token, item.c.rec.id, action, note)
                    }
                }
            }.onSuccess { msg = if (action == "approve") "已通过" else "已驳回"; err = "" }
                .onFailure { err = it.message ?: "操作失败" }
            // This runs after both success and failure, so a failed decision still fetches the
            // list again and shows the server's current state.
            reload++
        }
    }

    Column(Modifier.fillMaxSize()) {
        SubPageBar("审核", onBack)
        if (err.isNotBlank()) Text(err, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        if (msg.isNotBlank()) Text(msg, Modifier.padding(horizontal = 16.dp), color = BrandTeal, fontSize = 13.sp)
        // The empty text is hidden while loading and when there is an error, so a failed load
        // shows only the error.
        if (!loading && items.isEmpty() && err.isBlank()) {
            Text("暂无待审核记录", Modifier.padding(16.dp), color = Color.Gray)
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys come from PendingItem.key. Works and cases share this one LazyColumn, so keys
            // must be unique across both kinds.
            items(items, key = { it.key }) { item ->
                PendingCard(item, onApprove = { decide(item, "approve", "") }, onReject = { rejecting = item })
            }
        }
    }

    // note and noteErr are remembered per item key, so opening the dialog for a different item
    // starts with an empty reason.
    rejecting?.let { item ->
        var note by remember(item.key) { mutableStateOf("") }
        var noteErr by remember(item.key) { mutableStateOf("") }
        // Confirm refuses a blank reason with an inline error and keeps the dialog open. Otherwise
        // it closes the dialog and sends the trimmed reason. Editing the text clears the inline
        // error.
        AlertDialog(
            onDismissRequest = { rejecting = null },
            title = { Text("驳回") },
            text = {
                Column {
                    OutlinedTextField(
                        value = note, onValueChange = { note = it; noteErr = "" },
                        label = { Text("驳回原因") }, modifier = Modifier.fillMaxWidth(),
                    )
                    if (noteErr.isNotBlank()) Text(noteErr, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (note.isBlank()) { noteErr = "请填写驳回原因"; return@TextButton }
                    rejecting = null
                    decide(item, "reject", note.trim())
                }) { Text("确定驳回") }
            },
            dismissButton = { TextButton(onClick = { rejecting = null }) { Text("取消") } },
        )
    }
}

/**
 * The card body depends on the item's kind. Both kinds show the doctor, time details and points,
 * then the shared reject and approve buttons, which only call the given callbacks.
 */
@Composable
private fun PendingCard(item: PendingItem, onApprove: () -> Unit, onReject: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            when (item) {
                is PendingWorkItem -> {
                    val r = item.w.rec
                    Text("工作记录 · ${r.doctorName}", fontWeight = FontWeight.Bold)
                    Text("${r.date}  ${r.shiftLabel}", fontSize = 13.sp)
                    // The end date is shown only when it is non-blank and differs from the start
                    // date. For example, date D1, endDate D2 and endTime 08:00 give "D2 08:00",
                    // while a blank or equal endDate gives just "08:00".
                    val end = if (r.endDate.isNotBlank() && r.endDate != r.date) "${r.endDate} ${r.endTime}" else r.endTime
                    Text("${r.startTime} – $end", fontSize = 13.sp)
                    if (r.extraReason.isNotBlank()) Text(r.extraReason, fontSize = 13.sp, color = Color.Gray)
                    Text("点数 ${item.w.points}", fontSize = 13.sp, color = BrandOrange)
                }
                is PendingCaseItem -> {
                    val r = item.c.rec
                    Text("手术登记 · ${r.doctorName}", fontWeight = FontWeight.Bold)
                    Text(r.date, fontSize = 13.sp)
                    r.items.forEach { c ->
                        Text("${c.start}–${c.end} ${c.ops.joinToString("、")}", fontSize = 13.sp)
                    }
                    // The count line appears only when at least one of the two counts is positive.
                    if (r.gastroCount > 0 || r.stellateCount > 0) {
                        Text("胃肠镜 ${r.gastroCount} · 星状神经节 ${r.stellateCount}", fontSize = 13.sp)
                    }
                    Text("点数 ${item.c.points}", fontSize = 13.sp, color = BrandOrange)
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                OutlinedButton(onClick = onReject) { Text("驳回") }
                Spacer(Modifier.width(8.dp))
                Button(onClick = onApprove, colors = ButtonDefaults.buttonColors(containerColor = BrandTeal)) { Text("通过") }
            }
        }
    }
}
