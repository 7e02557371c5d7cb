/*
 * Base64-encodes the turn's WAV bytes as one unwrapped line and sends them with the recorded
 * seconds to Api.asr, returning its string.
 */
package cn.valnemex.app.assistant

import android.util.Base64

import cn.valnemex.app.audio.RecorderResult
import cn.valnemex.app.data.Api

internal suspend fun AssistantEngine.conversationTurnText(r: RecorderResult): String {
    val b64 = Base64.encodeToString(r.wav, Base64.NO_WRAP)
    return Api.asr(token, b64, r.seconds)
}
