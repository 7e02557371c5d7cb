/*
 * A start-end time span, with a reason that defaults to empty.
 */
package cn.valnemex.app.data

data class WorkInterval(
    val start: String,
    val end: String,
    val reason: String = ""
)
