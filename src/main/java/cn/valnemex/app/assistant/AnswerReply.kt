/*
 * Sends the cleaned text with the engine's token to Api.assistantSay and returns its reply.
 */
package cn.valnemex.app.assistant

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.AssistantReply

internal suspend fun AssistantEngine.answerReply(cleaned: String): AssistantReply = Api.assistantSay(token, cleaned)
