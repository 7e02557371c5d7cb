/*
 * Wraps another contact comparator and compares names ascending only when it reports a tie.
 */
package cn.valnemex.app.data

/** 在前一比较器基础上,结果相同时按 name 升序(二级排序) */
internal class ChatContactThenByName(
    private val previousComparator: Comparator<ChatContact>
) : Comparator<ChatContact> {
    override fun compare(a: ChatContact, b: ChatContact): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Any nonzero earlier result is final, so name never reorders those contacts.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.name, b.name)
    }
}
