/*
 * Sorts contacts newest lastAt first by swapping the compareValues arguments.
 */
package cn.valnemex.app.data

/** 按 lastAt 降序 */
internal class ChatContactLastAtDescending : Comparator<ChatContact> {
    override fun compare(a: ChatContact, b: ChatContact): Int =
        compareValues(b.lastAt, a.lastAt)
}
