/*
 * Wraps the onOpenAssistant callback as a no-argument function object that forwards each call.
 */
package cn.valnemex.app.ui

internal class OpenAssistantAction(
    private val onOpenAssistant: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenAssistant()
}
