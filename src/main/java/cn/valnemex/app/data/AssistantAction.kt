package cn.valnemex.app.data

/** 助手结构化动作 */
data class AssistantAction(
    val type: String,
    val url: String = "",
    val token: String = "",      // 确认 token
    val preview: String = "",    // 待确认的摘要
    val text: String = "",       // 待朗读的文本
    val draft: String = ""       // 草稿
)
