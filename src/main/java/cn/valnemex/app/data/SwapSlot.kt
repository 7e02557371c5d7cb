package cn.valnemex.app.data

/** 一个换班块：日期 + 排班区域 key + 院区 */
data class SwapSlot(val date: String, val zoneKey: String, val campus: String)
