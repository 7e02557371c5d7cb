package cn.valnemex.app.ui

/**
 * The conc defaults follow the vasoRefs stock strings, for example 1 mg/50 mL gives 20.0.
 */
data class VasoDrug(
    val name: String,        // 药名，如 去甲肾上腺素
    val conc: Double,        // stock 浓度 μg/mL
    val dose: Double,        // 默认起始剂量 μg/kg/min
    val range: String        // 剂量范围描述
)
