/*
 * Deletes one note on the IO dispatcher, then increments reloadFlag so a list keyed on it reloads.
 * On failure it writes the message, or a fallback text, into error. The object itself serves as
 * the click callback.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 行内“删除”按钮：删除笔记后让列表按 reloadFlag 重新加载；失败时写入 error
internal class NotesDeleteClick(
    private val item: Api.NoteItem,
    private val scope: CoroutineScope,
    private val reloadFlag: MutableState<Int>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { Api.noteDelete(Session.token, item.id) } }
                .onSuccess { reloadFlag.value++ }
                .onFailure { error.value = it.message ?: "删除失败" }
        }
    }
}
