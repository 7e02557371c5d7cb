package cn.valnemex.app.ui

import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.audio.RecorderResult

/** 录音。 */
internal fun recordVoiceRec(): RecorderResult? = Recorder.record(60000, 1500, 0) { }
