/*
 * Builds the notes screen: a tab row switches between four parts, and the news part can hand a
 * link to the reader part. The selected tab and the link live as state in NotesScreen. When news
 * reports a link, NotesScreen stores it and switches to the reader tab. Suspending helpers run
 * server calls off the caller's thread.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.UserInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sends the note's id, title and content unchanged with only the favorite flag inverted, and
 * returns whatever noteUpdate returns.
 */
suspend fun toggleFavoriteNote(n: Api.NoteItem): Api.NoteItem? =
    Api.noteUpdate(Session.token, n.id, n.title, n.content, !n.favorite)

/** 毫秒时间戳显示为 "yyyy-MM-dd HH:mm"；0 或负数显示为空。 */
internal fun fmtTime(ms: Long): String =
    if (ms <= 0) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))

/** 在 IO 线程调用服务器：取消照常向上抛，其余失败交给调用方显示。 */
internal suspend fun <T> notesCall(block: () -> T): Result<T> =
    try {
        Result.success(withContext(Dispatchers.IO) { block() })
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this rethrow the next catch
        // would turn a cancelled coroutine into an ordinary failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

/** 笔记页：我的笔记、资讯、阅读器、AI 对话四部分。 */
@Composable
fun NotesScreen(user: UserInfo) {
    // The tab index is saveable and survives recreation, but readerUrl uses plain remember and
    // does not.
    var part by rememberSaveable { mutableStateOf(0) }
    // 资讯里点“阅读原文”时带过来的网址
    var readerUrl by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        SubPageBar("笔记", null)
        TabRow(selectedTabIndex = part) {
            // The label order must match the when branches below: 0 is the list, 1 is news, 2 is
            // the reader, and any other index shows the AI chat.
            listOf("我的笔记", "资讯", "阅读器", "AI 对话").forEachIndexed { i, t ->
                Tab(selected = part == i, onClick = { part = i }, text = { Text(t) })
            }
        }
        when (part) {
            0 -> NotesListPart()
            // The link is stored before switching tabs, so the reader receives it on its first
            // composition.
            1 -> NotesNewsPart(onRead = { readerUrl = it; part = 2 })
            2 -> NotesReaderPart(readerUrl)
            else -> NotesAiPart()
        }
    }
}
