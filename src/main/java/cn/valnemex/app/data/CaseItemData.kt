package cn.valnemex.app.data

/** 手术概览卡数据:时间 + 术式 + 医生 */
data class CaseItemData(val start: String, val end: String, val ops: List<String>, val doctors: List<CaseDoctor>)
