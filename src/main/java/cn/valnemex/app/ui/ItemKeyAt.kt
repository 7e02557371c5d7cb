package cn.valnemex.app.ui

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyAt(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be in range of items, and the key function receives the item, not the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
