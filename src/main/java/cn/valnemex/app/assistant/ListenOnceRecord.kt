package cn.valnemex.app.assistant

import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.audio.RecorderResult
import kotlinx.coroutines.flow.update

/**
 * Records a single utterance with the same Recorder.record arguments as a conversation turn,
 * mirroring levels into state; it may return null.
 */
internal fun AssistantEngine.listenOnceRecord(): RecorderResult? {
    return Recorder.record(20000, 1000, 4000) { lvl -> _state.update { it.copy(level = lvl) } }
}
