/*
 * Immutable draft of one work card: date, start and end strings, a shift defaulting to 0, and
 * three IntervalDraft lists defaulting empty.
 */
package cn.valnemex.app.ui

internal data class WorkCardDraft(
    val key: Long,
    val date: String,
    val start: String,
    val end: String,
    val shift: Int = 0,
    val rest: List<IntervalDraft> = emptyList(),
    val official: List<IntervalDraft> = emptyList(),
    val extra: List<IntervalDraft> = emptyList(),
    val voiceFilled: Boolean = false,
)
