package cn.valnemex.app.ui

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be in range of items, and the function receives the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
