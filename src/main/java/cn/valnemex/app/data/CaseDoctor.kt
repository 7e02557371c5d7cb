package cn.valnemex.app.data

/** 医生状态 */
data class CaseDoctor(val id: Int, val name: String, val start: String, val end: String)
