package cn.valnemex.app.data

/** 科室/排班区域 */
data class ScheduleZone(val key: String, val name: String, val type: String)
