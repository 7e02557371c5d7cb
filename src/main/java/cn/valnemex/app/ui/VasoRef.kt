package cn.valnemex.app.ui

/** 血管活性药参考条目. */
data class VasoRef(val name: String, val mix: String, val range: String, val note: String)
