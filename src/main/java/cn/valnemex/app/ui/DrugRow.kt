package cn.valnemex.app.ui

/** 药单一行：名称+剂量展示，calc 根据输入数值给出用量文本。*/
internal data class DrugRow(val name: String, val dose: String, val calc: (Double) -> String)
