package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.TodoItem

fun deleteTodoCall(todo: TodoItem): Boolean {
    // Has no dispatcher switch; deleteTodoJob calls it inside Dispatchers.IO.
    return Api.deleteTodo(Session.token, todo.id)
}
