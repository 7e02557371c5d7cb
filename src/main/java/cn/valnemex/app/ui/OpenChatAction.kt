/*
 * Wraps the onOpenChat callback as a no-argument function object that forwards each call.
 */
package cn.valnemex.app.ui

internal class OpenChatAction(
    private val onOpenChat: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenChat()
}
