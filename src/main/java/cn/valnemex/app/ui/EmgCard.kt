package cn.valnemex.app.ui

/** 应急方案条目：steps 多行步骤，points 关键点。 */
data class EmgCard(
    val title: String, val group: String, val kind: String, val scene: String,
    val steps: List<String>, val points: String
)
