package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.TodoItem

/**
 * Has no dispatcher switch of its own; toggleTodoJob runs it on Dispatchers.IO.
 */
fun setTodoDoneCall(todo: TodoItem, checked: Boolean) {
    Api.setTodoDone(Session.token, todo.id, checked)
}
