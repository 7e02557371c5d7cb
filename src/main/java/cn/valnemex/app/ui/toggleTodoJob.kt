package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.TodoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleTodoJob(todo: TodoItem, checked: Boolean, list: MutableState<List<TodoItem>>, message: MutableState<String>) {
    runCatching { withContext(Dispatchers.IO) { setTodoDoneCall(todo, checked) } }.onSuccess {
        // Assigning a new list notifies readers of the state. Every entry with this id gets done =
        // checked, and the other entries are kept as they are.
        list.value = list.value.map { if (it.id == todo.id) {
            it.copy(done = checked)
        } else {
            it
        } }
    }.onFailure {
        message.value = it.message ?: "更新失败"
    }
}
