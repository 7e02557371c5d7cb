package cn.valnemex.app.ui

// Default key/content type for lazy items: none.
internal object NullKey : (Any?) -> Nothing? {
    /**
     * Returning null leaves items keyed by position and gives them a single shared content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
