/*
 * Shows the user's notes with a search box, a favourites-only filter, a create dialog, and a
 * detail dialog that sends the note body to Api.aiAssist. One LaunchedEffect fetches the list
 * again whenever the query, the filter or the reload counter changes, so a change only has to
 * increment reload to refresh the list. The reload and error states are passed as MutableState
 * objects to each row's content, which lets the row's handlers write to them directly. Every
 * failure shown here goes to the single error line under the search row.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.launch

/** 我的笔记：搜索、只看收藏、新建、删除；点开一条可让 AI 处理正文。 */
@Composable
internal fun NotesListPart() {
    val scope = rememberCoroutineScope()
    // This stays a raw MutableState instead of a delegated var because the object itself is handed
    // to NotesItemContent. Incrementing it restarts the load effect below.
    val reload = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf("") }
    var q by remember { mutableStateOf("") }
    var favOnly by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<Api.NoteItem>>(emptyList()) }
    var creating by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<Api.NoteItem?>(null) }

    // A change of q, favOnly or reload.value cancels any running load and starts a new one, so
    // typing in the search box fetches again on every keystroke. Success clears the old error;
    // failure keeps the previous items on screen.
    LaunchedEffect(q, favOnly, reload.value) {
        notesCall { Api.notes(Session.token, q, favOnly) }
            .onSuccess { items = it; error.value = "" }
            .onFailure { error.value = it.message ?: "加载失败" }
    }

    Column {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                q, { q = it }, Modifier.weight(1f),
                placeholder = { Text("搜索笔记") }, singleLine = true,
            )
            FilterChip(
                selected = favOnly, onClick = { favOnly = !favOnly },
                label = { Text("只看收藏") }, modifier = Modifier.padding(start = 6.dp),
            )
            TextButton(onClick = { creating = true }) { Text("新建") }
        }
        if (error.value.isNotBlank()) {
            Text(error.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        // The empty-state text depends on the filters. A blank query with favourites off means
        // there are no notes at all; otherwise nothing matched. This text also shows before the
        // first load finishes.
        if (items.isEmpty()) {
            Text(
                if (q.isBlank() && !favOnly) "还没有笔记" else "没有符合条件的笔记",
                Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
            // Rows are keyed by note id so each row's state stays with its note across reloads.
            // LazyColumn rejects duplicate keys, so ids must be unique within one response.
            items(items, key = { it.id }, contentType = NotesItemsDefault) { n ->
                Card(Modifier.fillMaxWidth().clickable { open = n }) {
                    // The result of NotesItemContent is called at once inside the card. scope,
                    // reload and error give its controls access to this list's coroutine scope and
                    // shared state.
                    NotesItemContent(n, scope, reload, error)()
                }
            }
        }
    }

    // title and content are remembered inside this branch, so they start empty each time the
    // dialog opens again.
    if (creating) {
        var title by remember { mutableStateOf("") }
        var content by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { creating = false },
            title = { Text("新建笔记") },
            text = {
                Column {
                    OutlinedTextField(title, { title = it }, label = { Text("标题") }, singleLine = true)
                    OutlinedTextField(
                        content, { content = it }, Modifier.heightIn(min = 120.dp).padding(top = 8.dp),
                        label = { Text("内容") },
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    creating = false
                    scope.launch {
                        // The dialog closes before the request runs, so a failure shows only in
                        // the error line. Success increments reload to pull the new note into the
                        // list.
                        notesCall { Api.noteCreate(Session.token, title, content) }
                            .onSuccess { reload.value++ }
                            .onFailure { error.value = it.message ?: "保存失败" }
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text("取消") } },
        )
    }

    // A non-null open shows the detail dialog, and closing it sets open back to null. The dialog
    // shows the note object stored when the card was tapped, and a later reload does not replace
    // it.
    open?.let { n -> NoteDetailDialog(n) { open = null } }
}

/** 笔记全文与来源；“AI 摘要 / AI 要点”把正文交给 Api.aiAssist，结果显示在下方。 */
@Composable
private fun NoteDetailDialog(n: Api.NoteItem, onClose: () -> Unit) {
    // This scope belongs to the dialog, so closing the dialog cancels an AI call still in
    // progress.
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(n.title.ifBlank { "未命名笔记" }) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(n.content, fontSize = 14.sp)
                if (n.sourceUrl.isNotBlank()) {
                    Text("来源：" + n.sourceUrl, Modifier.padding(top = 6.dp), color = BrandTeal, fontSize = 12.sp)
                }
                Row(Modifier.padding(top = 8.dp)) {
                    // Each pair maps the task value sent to Api.aiAssist to its button label. Both
                    // buttons are disabled while busy or when the body is blank, so only one AI
                    // call runs at a time.
                    listOf("summary" to "AI 摘要", "outline" to "AI 要点").forEach { (task, label) ->
                        TextButton(enabled = !busy && n.content.isNotBlank(), onClick = {
                            busy = true
                            scope.launch {
                                // A failure message fills the same result slot as a success and
                                // replaces any earlier result. busy is reset after either outcome.
                                result = notesCall { Api.aiAssist(Session.token, task, n.content) }
                                    .getOrElse { it.message ?: "AI 处理失败" }
                                busy = false
                            }
                        }) { Text(label) }
                    }
                }
                if (busy) Text("AI 处理中…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                if (result.isNotBlank()) Text(result, color = BrandBlue, fontSize = 14.sp)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}
