package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import cn.valnemex.app.data.TodoItem

/** 取待办列表（todos 结果中的第一项）。 */
suspend fun loadTodoList(): List<TodoItem> = Api.todos(Session.token).first
