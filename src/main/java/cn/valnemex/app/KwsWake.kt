/*
 * Listens offline for a keyword on a background thread. start() launches a worker that builds or
 * reuses the cached KeywordSpotter, opens a mono 16-bit AudioRecord, and feeds 100 ms chunks into
 * an OnlineStream until a keyword is reported or stopFlag is set. The worker normally owns the
 * recorder; stop() and the error path both go through releaseRecord(), which clears record before
 * stopping it. onHit and onFail run on the worker thread. release() also frees the engine.
 */
package cn.valnemex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import cn.valnemex.app.audio.Recorder
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import kotlin.math.max

/** 本地离线关键词唤醒：直接运行原生 KeywordSpotter */
class KwsWake(private val context: Context) {

  private var record: AudioRecord? = null
  private var thread: Thread? = null
  @Volatile private var stopFlag = false
  /**
   * start() sets this before the worker exists, so a second start() returns early. The worker
   * clears it before calling onHit or onFail.
   */
  @Volatile private var running = false
  var lastError: String? = null
    private set

  val isRunning: Boolean get() = running

  fun hasMicPermission(): Boolean =
    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED

  /** 约 0.1s 周期捕获 + 解码；命中后回调 onHit */
  fun start(onHit: () -> Unit, onFail: (String) -> Unit): Boolean {
    // If already running, this returns true but ignores the new callbacks; the first pair stays in
    // effect.
    if (running) return true
    // Without RECORD_AUDIO nothing starts and neither callback fires.
    if (!hasMicPermission()) return false
    // A worker that stop() left still setting up the engine must see stopFlag and leave first.
    thread?.let { runCatching { it.join() } }
    stopFlag = false
    running = true
    thread = Thread {
      try {
        // A null engine becomes an exception, so it reaches onFail with the message ensureEngine
        // stored in lastError.
        val engine = ensureEngine()
          ?: throw IllegalStateException(lastError ?: "引擎初始化失败")
        val s = engine.createStream("")
        stream = s
        val sampleRate = Recorder.SAMPLE_RATE
        val minBuf = AudioRecord.getMinBufferSize(
          sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) throw IllegalStateException("麦克风不可用")
        // The buffer size is in bytes: the larger of one second of 16-bit mono (sampleRate * 2)
        // and twice the platform minimum.
        val ar = AudioRecord(
          MediaRecorder.AudioSource.MIC,
          sampleRate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          max(minBuf * 2, sampleRate * 2),
        )
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
          runCatching { ar.release() }
          throw IllegalStateException("麦克风被占用")
        }
        record = ar
        ar.startRecording()
        // One tenth of the sample rate in samples, so each read covers 100 ms.
        val buf = ShortArray(sampleRate / 10) // 100ms
        var lastReset = System.currentTimeMillis()
        var hit = false
        while (!stopFlag) {
          val n = ar.read(buf, 0, buf.size)
          if (n > 0) {
            val floats = FloatArray(n)
            // Scales 16-bit samples into [-1, 1). For example, -32768 becomes -1.0 and 16384
            // becomes 0.5.
            for (i in 0 until n) floats[i] = buf[i] / 32768f
            s.acceptWaveform(floats, sampleRate)
            // Decodes every frame that is ready before asking for a result.
            while (engine.isReady(s)) {
              engine.decode(s)
            }
            val result = engine.getResult(s)
            // A non-empty keyword ends the loop. The recorder is released and running cleared
            // before onHit is called.
            if (result.keyword.isNotEmpty()) {
              hit = true
              break
            }
            // 每 25s 重置一次流
            if (System.currentTimeMillis() - lastReset > 25_000) {
              // A failed reset is ignored, and the 25 s timer restarts either way.
              runCatching { engine.reset(s) }
              lastReset = System.currentTimeMillis()
            }
          }
        }
        runCatching { ar.stop() }
        runCatching { ar.release() }
        record = null
        running = false
        if (hit) onHit()
      } catch (e: Throwable) {
        // Any failure, including engine setup, clears running, frees the recorder and reports
        // lastError through onFail.
        lastError = e.message ?: e.javaClass.simpleName
        running = false
        releaseRecord()
        onFail(lastError ?: "kws-error")
      }
    }.also { it.start() }
    return true
  }

  fun stop() {
    // Sets the flag first so the worker's next loop check exits.
    stopFlag = true
    running = false
    // Waits at most 600 ms for the worker to leave its read loop; one still setting up the engine is
    // kept for start to wait on.
    thread?.let { runCatching { it.join(600) } }
    // Keeps only a worker that is still alive after the wait, so the next start() joins it before
    // launching another.
    thread = thread?.takeIf { it.isAlive }
    releaseRecord()
    // stop() frees the stream; the worker never does.
    runCatching { stream?.release() }
    stream = null
  }

  /**
   * Stops listening and drops the cached engine, so the next start() rebuilds it from assets.
   */
  fun release() {
    stop()
    runCatching { spotter?.release() }
    spotter = null
  }

  private var stream: OnlineStream? = null

  private fun releaseRecord() {
    val ar = record ?: return
    record = null
    runCatching { ar.stop() }
    runCatching { ar.release() }
  }

  private var spotter: KeywordSpotter? = null

  private fun ensureEngine(): KeywordSpotter? {
    // Only a successful build is cached. After a failure, each start() tries again.
    spotter?.let { return it }
    try {
      // Uses the recorder's sample rate with a feature dimension of 80.
      val feat = FeatureConfig(Recorder.SAMPLE_RATE, 80, 0.0f)
      val transducer = OnlineTransducerModelConfig().apply {
        encoder = "kws/encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
        decoder = "kws/decoder-epoch-12-avg-2-chunk-16-left-64.onnx"
        joiner = "kws/joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
      }
      val model = OnlineModelConfig().apply {
        this.transducer = transducer
        tokens = "kws/tokens.txt"
        numThreads = 2
        debug = false
        provider = "cpu"
        modelType = "zipformer2"
      }
      val config = KeywordSpotterConfig().apply {
        featConfig = feat
        modelConfig = model
        maxActivePaths = 4
        keywordsFile = "kws/keywords.txt"
        keywordsScore = 1.6f
        keywordsThreshold = 0.22f
        numTrailingBlanks = 2
      }
      // The model, tokens and keywords paths are resolved against the app's assets through
      // context.assets.
      val engine = KeywordSpotter(context.assets, config)
      spotter = engine
      return engine
    } catch (e: Throwable) {
      lastError = e.message ?: e.javaClass.simpleName
      return null
    }
  }
}
