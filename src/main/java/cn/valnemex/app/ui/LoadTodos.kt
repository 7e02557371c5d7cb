package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.TodoItem

/**
 * Only the first component of the result is kept; the rest is dropped.
 */
internal suspend fun loadTodos(token: String): List<TodoItem> = Api.todos(token).first
