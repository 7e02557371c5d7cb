package cn.valnemex.app.assistant

import cn.valnemex.app.data.AssistantAction

/** 一轮对话：听到的话、回答、详情与动作。 */
data class AssistantTurn(
    val heard: String,
    val say: String,
    val detail: String,
    val actions: List<AssistantAction>,
)
