package cn.valnemex.app.data

/** 院区 */
data class CampusInfo(val key: String, val name: String)
