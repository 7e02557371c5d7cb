/*
 * Holds one immutable snapshot of the assistant screen. The defaults give the idle prompt, wake
 * mode off, not busy, level zero and no messages.
 */
package cn.valnemex.app.assistant

data class AssistantUiState(
    val status: String = "点下面的按钮说话，或直接喊「小麻」",
    // 唤醒模式是否开启
    val wakeOn: Boolean = false,
    val busy: Boolean = false,
    val level: Int = 0,
    // 调试信息
    val debug: String = "",
    val messages: List<ChatMsg> = emptyList(),
)
