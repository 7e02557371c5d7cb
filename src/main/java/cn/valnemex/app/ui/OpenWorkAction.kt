/*
 * Wraps the onOpenWork callback as a no-argument function object that forwards each call.
 */
package cn.valnemex.app.ui

internal class OpenWorkAction(
    private val onOpenWork: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenWork()
}
