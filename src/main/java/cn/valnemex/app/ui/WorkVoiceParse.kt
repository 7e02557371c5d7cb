/*
 * Holds a date, start and end strings, a shift, three WorkInterval lists, warning strings and
 * summary text, with no defaults.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.WorkInterval

internal data class WorkVoiceParse(
    val date: String,
    val start: String,
    val end: String,
    val shift: Int,
    val rest: List<WorkInterval>,
    val official: List<WorkInterval>,
    val extra: List<WorkInterval>,
    val warnings: List<String>,
    val summary: String,
)
