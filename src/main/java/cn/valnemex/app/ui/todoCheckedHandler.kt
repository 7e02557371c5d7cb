package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.TodoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun todoCheckedHandler(scope: CoroutineScope, todo: TodoItem, list: MutableState<List<TodoItem>>, message: MutableState<String>): (Boolean) -> Unit {
    // Each check change launches a separate coroutine in scope, so it stops when scope is
    // cancelled.
    return { checked: Boolean -> scope.launch {
        toggleTodoJob(todo, checked, list, message)
    } }
}
