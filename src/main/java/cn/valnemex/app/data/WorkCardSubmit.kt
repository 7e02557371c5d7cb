/*
 * Holds one work-card submission: date, start, end, three shift flags and three interval lists
 * defaulting to empty.
 */
package cn.valnemex.app.data

data class WorkCardSubmit(
    val date: String,
    val start: String,
    val end: String,
    val isDuty: Boolean,
    val isCallBack: Boolean,
    val isWeekendOp: Boolean,
    val rest: List<WorkInterval> = emptyList(),
    val official: List<WorkInterval> = emptyList(),
    val extra: List<WorkInterval> = emptyList()
)
