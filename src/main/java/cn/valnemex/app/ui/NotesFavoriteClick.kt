/*
 * Works like the delete click but runs toggleFavoriteNote on the IO dispatcher. Success increments
 * reloadFlag so the list fetches again. Failure stores the message or a fallback in error and
 * leaves reloadFlag unchanged.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 星标点击：切换收藏后让列表按 reloadFlag 重新加载；失败时写入 error
internal class NotesFavoriteClick(
    private val item: Api.NoteItem,
    private val scope: CoroutineScope,
    private val reloadFlag: MutableState<Int>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { toggleFavoriteNote(item) } }
                .onSuccess { reloadFlag.value++ }
                .onFailure { error.value = it.message ?: "收藏失败" }
        }
    }
}
