/*
 * Holds an interval's start, end and reason as strings; every field can be omitted when
 * constructing.
 */
package cn.valnemex.app.ui

internal data class IntervalDraft(
    val start: String = "",
    val end: String = "",
    val reason: String = "",
)
