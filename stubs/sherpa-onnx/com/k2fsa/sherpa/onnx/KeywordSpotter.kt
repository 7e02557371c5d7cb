// Plain stand-in for the sherpa-onnx keyword spotter (not the real library, which is not served here
// and runs no model): only the members cn.valnemex.app.KwsWake calls. It reports the keyword of the
// keywords file once the audio fed to a stream holds a voiced stretch, judged the way
// cn.valnemex.app.audio.Recorder judges voice: 20 ms frames with peak > 1500 or RMS > 520, about
// 260 ms of them in all.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt

class KeywordSpotterResult(val keyword: String)

class OnlineStream internal constructor() {
  internal var sampleRate = 16000
  internal val pending = ArrayList<Float>()
  internal var voicedMs = 0

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    this.sampleRate = sampleRate
    for (v in samples) pending.add(v)
  }

  internal fun frameSize() = sampleRate / 50 // 20 ms

  fun release() { pending.clear() }
}

/** assetManager null: keywordsFile is a file path, else a path inside the assets. */
class KeywordSpotter(assetManager: AssetManager?, config: KeywordSpotterConfig) {
  private val keyword: String

  init {
    val text = if (assetManager != null) {
      assetManager.open(config.keywordsFile).use { it.readBytes().toString(Charsets.UTF_8) }
    } else {
      File(config.keywordsFile).readText()
    }
    keyword = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
      ?: throw IllegalArgumentException("关键词文件为空：${config.keywordsFile}")
  }

  fun createStream(keywords: String): OnlineStream = OnlineStream()

  fun isReady(stream: OnlineStream): Boolean = stream.pending.size >= stream.frameSize()

  /** Judges one 20 ms frame. */
  fun decode(stream: OnlineStream) {
    val n = stream.frameSize()
    if (stream.pending.size < n) return
    var peak = 0
    var sumSq = 0.0
    for (i in 0 until n) {
      val v = (stream.pending[i] * 32768f).toInt()
      if (abs(v) > peak) peak = abs(v)
      sumSq += v.toDouble() * v
    }
    stream.pending.subList(0, n).clear()
    if (peak > 1500 || sqrt(sumSq / n) > 520.0) stream.voicedMs += 20
  }

  fun getResult(stream: OnlineStream): KeywordSpotterResult =
    KeywordSpotterResult(if (stream.voicedMs >= 260) keyword else "")

  fun reset(stream: OnlineStream) {
    stream.pending.clear()
    stream.voicedMs = 0
  }

  fun release() {}
}
