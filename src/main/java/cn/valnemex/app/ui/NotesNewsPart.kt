/*
 * Shows a news feed as cards; each card can open its link through onRead or save itself as a note
 * that records its source. The feed is fetched once when this part enters composition and again
 * through the refresh button, which sends the session token. Both paths set busy, which disables
 * refresh and drives the header's loading text. msg holds the latest error or save result, and a
 * successful refresh clears it.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.launch

/** 资讯：中文在前；可刷新、打开到阅读器、存为带来源的笔记。 */
@Composable
internal fun NotesNewsPart(onRead: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var feed by remember { mutableStateOf<Api.NewsFeed?>(null) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs only when this part first enters composition. A failure leaves
    // feed null and the list empty.
    LaunchedEffect(Unit) {
        busy = true
        notesCall { Api.news() }.onSuccess { feed = it }.onFailure { msg = it.message ?: "资讯加载失败" }
        busy = false
    }

    Column {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The header shows the update time once a feed exists. Before that it shows a loading
            // text while busy, and otherwise nothing.
            Text(
                feed?.let { "更新于 " + fmtTime(it.updatedAt) } ?: if (busy) "加载中…" else "",
                Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
            TextButton(enabled = !busy, onClick = {
                busy = true
                scope.launch {
                    notesCall { Api.newsRefresh(Session.token) }
                        .onSuccess { feed = it; msg = "" }
                        .onFailure { msg = it.message ?: "刷新失败" }
                    busy = false
                }
            }) { Text(if (busy) "刷新中…" else "刷新") }
        }
        // The feed's errors text is shown only when non-blank. It appears above whatever items did
        // load.
        feed?.errors?.takeIf { it.isNotBlank() }?.let {
            Text("部分来源获取失败：$it", Modifier.padding(horizontal = 16.dp), color = BrandOrange, fontSize = 12.sp)
        }
        if (msg.isNotBlank()) Text(msg, Modifier.padding(horizontal = 16.dp), color = BrandTeal, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
            // The key joins lang and id, so the same id in two languages does not collide in the
            // LazyColumn.
            items(feed?.items.orEmpty(), key = { it.lang + ":" + it.id }) { n ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(n.title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // Blank fields are dropped before joining. For example, source "A", a
                        // blank type and date "D" give "A · D".
                        Text(
                            listOf(n.source, n.type, n.date).filter { it.isNotBlank() }.joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                        )
                        if (n.summary.isNotBlank()) {
                            Text(n.summary, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        }
                        Row {
                            TextButton(enabled = n.url.isNotBlank(), onClick = { onRead(n.url) }) { Text("阅读原文") }
                            TextButton(onClick = {
                                scope.launch {
                                    // The note body is the summary and the URL separated by a
                                    // blank line, with blank parts skipped. sourceTitle falls back
                                    // to the item title when source is blank. Saving does not set
                                    // busy.
                                    msg = notesCall {
                                        Api.noteCreate(
                                            Session.token, n.title, listOf(n.summary, n.url).filter { it.isNotBlank() }.joinToString("\n\n"),
                                            sourceUrl = n.url, sourceTitle = n.source.ifBlank { n.title },
                                        )
                                    }.fold({ "已存为笔记：${n.title}" }, { it.message ?: "保存失败" })
                                }
                            }) { Text("存为笔记") }
                        }
                    }
                }
            }
        }
    }
}
