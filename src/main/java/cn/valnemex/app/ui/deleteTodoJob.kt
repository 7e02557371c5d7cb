package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.TodoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteTodoJob(todo: TodoItem, list: MutableState<List<TodoItem>>, message: MutableState<String>) {
    runCatching { withContext(Dispatchers.IO) { deleteTodoCall(todo) } }.onSuccess { ok ->
        // Every entry with this id is dropped once the server confirms the delete; a refused one
        // stays and shows the failure.
        if (ok) list.value = list.value.filterNot { it.id == todo.id } else message.value = "删除失败"
    }.onFailure {
        message.value = it.message ?: "删除失败"
    }
}
