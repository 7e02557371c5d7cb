package cn.valnemex.app.ui

/**
 * A stateless singleton whose invoke has no effect, filling a required callback slot.
 */
internal object MessageBubbleNoLongPress : () -> Unit {
    override fun invoke() {}
}
