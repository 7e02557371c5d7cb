package cn.valnemex.app.ui

/**
 * A single shared instance with an empty invoke, so calling it has no effect.
 */
internal object RecalledMessageNoLongPress : () -> Unit {
    override fun invoke() {}
}
