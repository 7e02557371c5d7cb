package cn.valnemex.app.data

/** 一条班次：key + 名称 + 医生姓名 + 类型 */
data class ShiftItem(val key: String, val name: String, val doctorName: String, val type: String)
