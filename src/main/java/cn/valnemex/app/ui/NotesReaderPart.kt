/*
 * Fetches a readable copy of a web page for a typed or passed-in URL and lets the user save it as
 * a note. fetch is the one path used by both the button and the initial load. It clears error and
 * msg, sets busy, then stores the returned document, or clears it on failure. The URL field resets
 * whenever initialUrl changes.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.launch

/** 阅读器：按网址取回可读正文，可存为带 sourceUrl/sourceTitle 的笔记。 */
@Composable
internal fun NotesReaderPart(initialUrl: String) {
    val scope = rememberCoroutineScope()
    // Keyed on initialUrl, so a new link passed in from outside replaces whatever the user had
    // typed.
    var url by remember(initialUrl) { mutableStateOf(initialUrl) }
    var doc by remember { mutableStateOf<Api.ReaderDoc?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }

    fun fetch() {
        busy = true; error = ""; msg = ""
        scope.launch {
            // A failure also drops the previous document, so old text is not left showing under
            // the new error.
            notesCall { Api.readerFetch(Session.token, url) }
                .onSuccess { doc = it }
                .onFailure { doc = null; error = it.message ?: "读取失败" }
            busy = false
        }
    }
    // Runs once per initialUrl value. A blank value skips the fetch and waits for manual input.
    LaunchedEffect(initialUrl) { if (initialUrl.isNotBlank()) fetch() }

    Column(Modifier.padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(url, { url = it }, Modifier.weight(1f), placeholder = { Text("输入网址 https://…") }, singleLine = true)
            Button(enabled = url.isNotBlank() && !busy, onClick = { fetch() }, modifier = Modifier.padding(start = 6.dp)) {
                Text(if (busy) "读取中…" else "读取")
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        doc?.let { d ->
            Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                Text(d.title.ifBlank { d.url }, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        d.site + if (d.truncated) " · 内容较长，已截断" else "",
                        Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    )
                    TextButton(onClick = {
                        scope.launch {
                            // The saved title falls back to the site name, while the heading above
                            // falls back to the URL. msg is cleared only by the next fetch.
                            msg = notesCall {
                                Api.noteCreate(Session.token, d.title.ifBlank { d.site }, d.text, sourceUrl = d.url, sourceTitle = d.title)
                            }.fold({ "已存为笔记" }, { it.message ?: "保存失败" })
                        }
                    }) { Text("存为笔记") }
                }
                if (msg.isNotBlank()) Text(msg, color = BrandTeal, fontSize = 13.sp)
                Text(d.text, fontSize = 14.sp, lineHeight = 21.sp)
            }
        }
    }
}
