/*
 * Listens to the microphone continuously on a daemon thread and splits the audio into speech
 * segments. Each frame is scored by peak and RMS. Quiet frames before speech are kept in a short
 * ring, a loud frame opens a segment, and a long enough pause or the length cap closes it. cut
 * then filters the segment and trims it to the last loud frame plus a tail before wrapping it as
 * WAV for onSegment. stop ends the loop, and the loop releases the recorder itself on the way out.
 */
package cn.valnemex.app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 唤醒监听流：工作线程里常开麦克风，按 Recorder 的「峰值 + RMS」判声，
 * 每段人声（前后留余量）封成 WAV 交给 onSegment；每帧电平给 onLevel，每秒一次心跳给 onHeartbeat(峰值, 已采帧数)。
 */
class WakeStream(
    private val onSegment: (RecorderResult) -> Unit,
    private val onLevel: (Int) -> Unit,
    private val onHeartbeat: (Int, Long) -> Unit,
) {
    /** 打不开或线程异常退出的原因（给 watchdog 显示）。 */
    @Volatile
    var lastError: String = ""
        /**
         * Written both by start and by the worker thread. It is volatile so that another thread
         * reads the latest text.
         */
        private set

    /**
     * Set by stop from another thread and polled by the loop, so it must be volatile.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    /** 打开麦克风并起采集线程；打不开时返回 false，原因在 lastError。 */
    fun start(): Boolean {
        lastError = ""
        val minBuf = AudioRecord.getMinBufferSize(
            Recorder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize reports unsupported parameters as a negative error code.
        if (minBuf <= 0) {
            lastError = "麦克风参数不支持"; return false
        }
        val rec = Recorder.openRecord(minBuf)
        if (rec == null) {
            lastError = "麦克风打不开（可能被别的应用占着）"; return false
        }
        try {
            rec.startRecording()
        } catch (t: Throwable) {
            rec.release()
            lastError = "麦克风启动失败：${t.message ?: t.javaClass.simpleName}"; return false
        }
        running = true
        // The thread is a daemon, so it never keeps the process alive on its own.
        thread = Thread({ loop(rec) }, "wake-stream").apply { isDaemon = true; start() }
        return true
    }

    /** 停止采集；稍等线程收尾，让出麦克风。 */
    fun stop() {
        running = false
        val t = thread
        // Waits at most 500 ms, and does not wait at all when the worker thread calls stop on
        // itself.
        if (t != null && t !== Thread.currentThread()) runCatching { t.join(500) }
        thread = null
    }

    fun isAlive(): Boolean = running && thread?.isAlive == true

    private fun loop(rec: AudioRecord) {
        val prePad = Recorder.PRE_PAD_MS / Recorder.FRAME_MS
        val pre = ArrayDeque<ShortArray>()      // 没在说话时只留起点前的几帧
        var frames = ArrayList<ShortArray>()     // 当前这段（含前余量）
        var inSeg = false
        var voiceMs = 0
        var silentMs = 0
        var segMs = 0
        var maxPeak = 0
        var loudFrames = 0
        var lastLoud = -1
        var total = 0L
        var beatPeak = 0
        try {
            while (running) {
                val buf = ShortArray(Recorder.CHUNK)
                val n = rec.read(buf, 0, Recorder.CHUNK)
                if (n <= 0) {
                    // read returns a negative error code on failure, and zero is treated the same
                    // way. Breaking out leads to the finally block, which frees the recorder.
                    lastError = "麦克风读取出错（$n）"; break
                }
                var peak = 0
                var sumSq = 0.0
                for (i in 0 until n) {
                    val v = buf[i].toInt()
                    if (abs(v) > peak) peak = abs(v)
                    sumSq += v.toDouble() * v
                }
                val rms = sqrt(sumSq / n)
                onLevel(peak)
                total++
                beatPeak = max(beatPeak, peak)
                if (total % 50 == 0L) { onHeartbeat(beatPeak, total); beatPeak = 0 }

                val chunk = buf.copyOf(n)
                // Whole milliseconds of audio in this chunk, found by integer division. For
                // example, 320 samples at 16000 Hz give 20 ms.
                val chunkMs = n * 1000 / Recorder.SAMPLE_RATE
                val isLoud = peak > Recorder.LOUD_PEAK || rms > Recorder.LOUD_RMS
                if (!inSeg) {
                    pre.addLast(chunk)
                    if (pre.size > prePad + 1) pre.removeFirst()
                    if (!isLoud) continue
                    inSeg = true
                    // The current loud chunk is already the last item of pre, so it enters the
                    // segment exactly once.
                    frames = ArrayList(pre); pre.clear()
                    voiceMs = 0; silentMs = 0; segMs = 0; maxPeak = 0; loudFrames = 0
                } else {
                    frames.add(chunk)
                }
                segMs += chunkMs
                if (isLoud) {
                    silentMs = 0
                    voiceMs += chunkMs
                    loudFrames++
                    lastLoud = frames.size - 1
                    maxPeak = max(maxPeak, peak)
                } else {
                    silentMs += chunkMs
                }
                // 一段话后停顿够长，或这段太长，就切出来
                if (silentMs >= SEG_SILENCE_MS || segMs >= SEG_MAX_MS) {
                    // pre was emptied when this segment started, so the next segment's lead-in
                    // holds only frames read after this cut.
                    inSeg = false
                    cut(frames, voiceMs, loudFrames, maxPeak, lastLoud)?.let { onSegment(it) }
                }
            }
        } catch (t: Throwable) {
            // Any failure ends listening. The finally block clears running, so isAlive turns
            // false, and the recorder is freed.
            lastError = "${t.javaClass.simpleName}: ${t.message ?: ""}"
        } finally {
            running = false
            runCatching { rec.stop() }
            runCatching { rec.release() }
        }
    }

    /** 与 Recorder 同样的取舍：响声累计不足 260ms、持续爆点的环境噪声、不足 0.2 秒都不要。 */
    private fun cut(frames: List<ShortArray>, voiceMs: Int, loudFrames: Int, maxPeak: Int, lastLoud: Int): RecorderResult? {
        if (voiceMs < 260) return null
        // A segment that is mostly loud but never very loud counts as steady noise. For example,
        // 18 loud frames out of 20 is 90%, so with a peak under 4300 the segment is dropped.
        // frames is never empty here, because a segment starts with a loud chunk.
        if (loudFrames * 100 / frames.size >= 85 && maxPeak < 4300) return null
        // Keeps the post-pad frames after the last loud one, limited to the frames that exist.
        val endIdx = min(frames.size - 1, lastLoud + Recorder.POST_PAD_MS / Recorder.FRAME_MS)
        val out = ByteArrayOutputStream()
        for (i in 0..endIdx) Recorder.writeShorts(out, frames[i], frames[i].size)
        val pcm = out.toByteArray()
        if (pcm.size < 3200) return null
        val raw = frames.sumOf { it.size } / Recorder.SAMPLE_RATE.toDouble()
        // Duration is the trimmed PCM length divided by two bytes per 16-bit mono sample. raw
        // counts every frame, including the trimmed silence.
        return RecorderResult(Wav.pcmToWav(pcm), pcm.size / (Recorder.SAMPLE_RATE * 2.0), maxPeak, raw)
    }

    companion object {
        private const val SEG_SILENCE_MS = 600   // 停顿这么久算一句结束
        private const val SEG_MAX_MS = 8000      // 单段最长
    }
}
