/*
 * Runs the add request and applies its outcome to the shared UI state. On success it clears the
 * input title, shows a confirmation and reloads the list. On failure it shows the exception's
 * message, or a fixed fallback text when there is none.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.TodoItem
import kotlinx.coroutines.CoroutineScope

suspend fun addTodoJob(title: String, newTitle: MutableState<String>, message: MutableState<String>, scope: CoroutineScope, loading: MutableState<Boolean>, list: MutableState<List<TodoItem>>) {
    runCatching { addTodoCall(title) }.onSuccess {
        newTitle.value = ""
        message.value = "已添加"
        scope.reload(loading, list, message)
    }.onFailure {
        message.value = it.message ?: "添加失败"
    }
}
