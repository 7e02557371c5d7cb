/*
 * Encodes a wake segment's WAV as unwrapped Base64 for Api.asr. Unlike the listen-once and
 * conversation calls, it also passes mode "wake".
 */
package cn.valnemex.app.assistant

import android.util.Base64

import cn.valnemex.app.audio.RecorderResult
import cn.valnemex.app.data.Api

internal suspend fun AssistantEngine.handleSegmentText(r: RecorderResult): String {
    val b64 = Base64.encodeToString(r.wav, Base64.NO_WRAP)
    return Api.asr(token, b64, r.seconds, mode = "wake")
}
