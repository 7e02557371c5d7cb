/*
 * Adapts the Int-taking onOpenToolbox callback into a no-argument function that always passes 0.
 */
package cn.valnemex.app.ui

internal class OpenToolboxAction(
    private val onOpenToolbox: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenToolbox(0)
}
