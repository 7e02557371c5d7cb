/*
 * Wraps the onOpenTodos callback as a no-argument function object that forwards each call.
 */
package cn.valnemex.app.ui

internal class OpenTodosAction(
    private val onOpenTodos: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenTodos()
}
