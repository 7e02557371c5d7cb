/*
 * One schedule row, which may cover several dates.
 */
package cn.valnemex.app.data

data class ScheduleRow(
    val rowNo: Int,
    val dates: List<Int>,
    val weekday: String,
    val isWeekend: Boolean,
    val dayLabel: String,
)
