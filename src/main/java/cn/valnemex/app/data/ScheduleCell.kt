package cn.valnemex.app.data

/** 排班表格子：某行某区的医生 */
data class ScheduleCell(
    val rowNo: Int,
    val zoneKey: String,
    val doctorId: Int,
    val doctorName: String,
)
