package cn.valnemex.app.ui

import cn.valnemex.app.data.TodoItem

internal object TodoTitle : (TodoItem) -> CharSequence {
    override fun invoke(it: TodoItem): CharSequence = it.title
}
