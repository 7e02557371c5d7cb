package cn.valnemex.app.ui

// 选中的一个排班格子
internal data class CellPick(
    val rowNo: Int, val zoneKey: String, val zoneName: String,
    val date: String, val dateLabel: String, val doctorName: String,
)
