/*
 * One day's shift assignments for one campus, with date and weekday text.
 */
package cn.valnemex.app.data

data class ScheduleToday(
    val date: String,
    val weekday: String,
    val campusName: String,
    val assignments: List<ShiftItem>,
) {
    /** 我的班次（总是空列表） */
    val mine: List<ShiftItem> get() = emptyList()
}
