package cn.valnemex.app.ui

/**
 * A callback that does nothing; one shared instance serves every use.
 */
internal object MessageBubbleNoOp5 : () -> Unit {
    override fun invoke() {}
}
