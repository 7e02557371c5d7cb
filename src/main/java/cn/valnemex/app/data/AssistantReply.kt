/*
 * Reply value: only say and detail are required; actions and heard default empty.
 */
package cn.valnemex.app.data

data class AssistantReply(
    val say: String,             // 可朗读短句
    val detail: String,          // 完整详述
    val actions: List<AssistantAction> = emptyList(), // 结构化动作
    val heard: String = ""       // 转写文本;空=无
)
