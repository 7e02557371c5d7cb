package cn.valnemex.app.ui

import cn.valnemex.app.data.TodoItem

// Key selector for the todo list items
class TodoIdSelector : (TodoItem) -> Any {
    /**
     * Rows are keyed by id, so each keeps its state as the list changes.
     */
    override fun invoke(it: TodoItem): Any {
        return it.id
    }
}
