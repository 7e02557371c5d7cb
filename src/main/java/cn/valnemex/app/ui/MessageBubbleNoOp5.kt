package cn.valnemex.app.ui

/**
 * A callback that does nothing; one shared instance serves every use.
 */
private object MessageBubbleNoOp5 : () -> Unit {
    override fun invoke() {}
}
