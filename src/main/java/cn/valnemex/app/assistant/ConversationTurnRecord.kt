/*
 * Records one conversation turn with Recorder.record and pushes every reported level into the
 * state while recording. A null result is passed straight back to the caller.
 */
package cn.valnemex.app.assistant

import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.audio.RecorderResult
import kotlinx.coroutines.flow.update

internal fun AssistantEngine.conversationTurnRecord(): RecorderResult? {
    return Recorder.record(20000, 1000, 4000) { lvl -> _state.update { it.copy(level = lvl) } }
}
