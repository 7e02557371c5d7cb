package cn.valnemex.app.assistant

import cn.valnemex.app.data.AssistantAction

/** 一轮对话：听到的话、回答、详情与动作。 */
data class AssistantTurn(
    val heard: String,
    val say: String,
    val detail: String,
    val actions: List<AssistantAction>,
) {
    /** 要打开的页面路径：第一个带 url 的动作（MainShell 按它跳转）。 */
    val frontend: String? get() = actions.firstOrNull { it.url.isNotBlank() }?.url

    /** 需要确认的动作：第一个带确认 token 的动作（MainShell 弹确认框）。 */
    val action: AssistantAction? get() = actions.firstOrNull { it.token.isNotBlank() }
}
