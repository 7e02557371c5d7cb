/*
 * Records 16 kHz mono 16-bit PCM from the microphone on the calling thread and returns the clip as
 * WAV. Recording stops on trailing silence, a no-speech timeout, a length cap or cancel(). Each 20
 * ms frame's peak and RMS mark it loud or quiet; loud frames add up voice time and set the first
 * and last loud indices used later for trimming. Once the mic is released, the clip is rejected if
 * no speech was heard or it looks like steady noise; otherwise it is cut to the loud span plus
 * padding. cancelRequested, isRecording and lastError are volatile object state that other threads
 * can read, and record() resets the first and last on entry.
 */
package cn.valnemex.app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 端侧录音 + 静音切分（AudioRecord 直录 16k 单声道 PCM）。
 * 用“绝对峰值 + RMS”综合判声。
 */
object Recorder {

    /**
     * A frame counts as loud if its peak exceeds this or its RMS exceeds LOUD_RMS; either one is
     * enough.
     */
    internal const val LOUD_PEAK = 1500     // 单帧峰值超过它才算“可能是人声”
    internal const val LOUD_RMS = 520.0      // 综合判定用 RMS
    internal const val PRE_PAD_MS = 180      // 起点向前多保留这么长，别吃字
    internal const val POST_PAD_MS = 260     // 收尾尾音多留一点，防句尾被吞
    internal const val CHUNK = 320           // 20ms @ 16k
    internal const val FRAME_MS = 20
    internal const val SAMPLE_RATE = 16000

    /** 置 true 后 record() 按已录内容收尾。 */
    @Volatile
    private var cancelRequested = false

    @Volatile
    var isRecording = false
        private set

    /** 上一次录音失败原因（给 UI 提示）。 */
    @Volatile
    var lastError: String = ""
        private set

    /**
     * Only sets a flag; the loop in record() checks it before each read, and frames already
     * captured still go through the normal checks and trimming.
     */
    fun cancel() {
        cancelRequested = true
    }

    /**
     * 同步录音。判声基于“绝对峰值 + RMS”；
     * 爆点帧占比过高且峰值偏低时视为环境噪声，不当成人声。
     */
    fun record(
        maxMs: Int,
        silenceMs: Int,
        noSpeechMs: Int,
        onLevel: ((Int) -> Unit)? = null,
    ): RecorderResult? {
        cancelRequested = false
        lastError = ""
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) {
            lastError = "麦克风参数不支持"; return null
        }
        val rec = openRecord(minBuf)
        if (rec == null) {
            lastError = "麦克风打不开（可能被别的应用占着）"; return null
        }

        val frames = ArrayList<ShortArray>()   // 全程保留，结束后再裁
        var spoke = false
        var voiceMs = 0
        var silentMs = 0
        var maxPeak = 0
        var loudFrames = 0                      // 超阈值的爆点帧数
        var firstLoud = -1                      // 第一个爆点的帧下标
        var lastLoud = -1                       // 最后一个爆点的帧下标（收尾处截到它附近）

        isRecording = true
        val start = System.currentTimeMillis()
        try {
            rec.startRecording()
            while (!cancelRequested) {
                val buf = ShortArray(CHUNK)
                val n = rec.read(buf, 0, CHUNK)
                // A zero or negative count from read() ends the loop; the finally block still
                // stops and releases the mic.
                if (n <= 0) break

                var peak = 0
                var sumSq = 0.0
                for (i in 0 until n) {
                    val v = buf[i].toInt()
                    val a = abs(v)
                    if (a > peak) peak = a
                    sumSq += v.toDouble() * v
                }
                val rms = sqrt(sumSq / n)
                if (peak > maxPeak) maxPeak = peak
                onLevel?.invoke(peak)

                // copyOf(n) keeps only the samples actually read, so a short read adds no trailing
                // zeros.
                frames.add(buf.copyOf(n))
                val chunkMs = n * 1000 / SAMPLE_RATE
                val isLoud = peak > LOUD_PEAK || rms > LOUD_RMS
                if (isLoud) {
                    silentMs = 0
                    voiceMs += chunkMs
                    loudFrames++
                    if (firstLoud < 0) firstLoud = frames.size - 1
                    lastLoud = frames.size - 1
                    // voiceMs is never reset, so 13 loud frames anywhere in the recording set
                    // spoke, even if they are not consecutive.
                    if (voiceMs >= 260) spoke = true    // 累计响声够长才算有人声
                } else {
                    silentMs += chunkMs
                }

                val elapsed = (System.currentTimeMillis() - start).toInt()
                // Returning from inside try still runs finally, so the recorder is stopped and
                // released.
                if (!spoke && noSpeechMs > 0 && elapsed >= noSpeechMs) return null
                // Ends once speech is followed by silenceMs of quiet, but not before 400 ms have
                // passed; maxMs caps the session whether or not anyone spoke.
                if ((spoke && silentMs >= silenceMs && elapsed >= 400) || elapsed >= maxMs) break
            }
        } finally {
            runCatching { rec.stop() }
            rec.release()
            isRecording = false
        }

        if (!spoke) {
            lastError = "没有听到人声"; return null
        }
        if (frames.isEmpty()) {
            lastError = "录音没有采到数据"; return null
        }
        // Integer percentage: 90 loud frames out of 100 gives 90 >= 85, and with maxPeak 3000 <
        // 4300 the clip is treated as noise.
        if (firstLoud >= 0 && loudFrames * 100 / frames.size >= 85 && maxPeak < 4300) {
            lastError = "只听到环境噪声（峰值 $maxPeak）"; return null
        }

        // 按“起爆 → 末爆”裁剪，前后留少量余量
        val startIdx = if (firstLoud >= 0) max(0, firstLoud - (PRE_PAD_MS / FRAME_MS)) else 0
        // Padding in frames is 180 / 20 = 9 before the first loud frame and 260 / 20 = 13 after
        // the last; with firstLoud 20 and lastLoud 80 out of 100 frames, frames 11 to 93 are kept.
        var endIdx = frames.size - 1
        if (lastLoud >= 0) endIdx = min(endIdx, lastLoud + (POST_PAD_MS / FRAME_MS))

        // rawSeconds 为裁剪前全部帧的时长；输出只含保留段的样本
        var rawTotal = 0
        for (k in 0 until frames.size) rawTotal += frames[k].size
        val rawSeconds = rawTotal / SAMPLE_RATE.toDouble()
        val out = ByteArrayOutputStream()
        for (i in startIdx..endIdx) {
            val f = frames[i]
            writeShorts(out, f, f.size)
        }
        val pcm = out.toByteArray()
        if (pcm.size < 3200) { // 声音太短，直接放弃
            lastError = "声音太短（不足 0.2 秒）"; return null
        }
        val wav = Wav.pcmToWav(pcm)
        // seconds counts only the kept bytes at 2 bytes per sample, so 64000 bytes gives 2.0;
        // maxPeak covers the whole recording.
        return RecorderResult(wav, pcm.size / (SAMPLE_RATE * 2.0), maxPeak, rawSeconds)
    }

    /** 启动麦克风：依次尝试 MIC、VOICE_RECOGNITION，返回第一个能初始化的。 */
    internal fun openRecord(minBuf: Int): AudioRecord? {
        for (src in intArrayOf(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION)) {
            val r = try {
                // The buffer is twice the minimum or 16000 bytes (8000 samples, half a second),
                // whichever is larger.
                AudioRecord(
                    src, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, max(minBuf * 2, SAMPLE_RATE)
                )
            } catch (_: Throwable) { null }
            if (r != null && r.state == AudioRecord.STATE_INITIALIZED) return r
            // The constructor can throw or return an uninitialized instance; the latter is
            // released before the next source is tried.
            try { r?.release() } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * Writes each sample little-endian, low byte first, which is how 16-bit PCM is laid out in WAV
     * data.
     */
    internal fun writeShorts(out: ByteArrayOutputStream, buf: ShortArray, n: Int) {
        for (i in 0 until n) {
            val v = buf[i].toInt()
            out.write(v and 0xFF)
            out.write((v shr 8) and 0xFF)
        }
    }
}
