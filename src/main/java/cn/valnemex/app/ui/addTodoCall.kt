/*
 * Sends the title and the session token to Api.addTodo on the IO dispatcher and returns its Int
 * result.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addTodoCall(title: String): Int = withContext(Dispatchers.IO) {
    Api.addTodo(Session.token, title)
}
