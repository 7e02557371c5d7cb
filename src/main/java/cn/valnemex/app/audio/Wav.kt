package cn.valnemex.app.audio

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * PCM → WAV 容器封装:输出 44 字 header + 原始 PCM data
 */
object Wav {
    const val SAMPLE_RATE = 16000

    /**
     * Input must be 16-bit mono PCM at SAMPLE_RATE; the header hard-codes this format and never
     * inspects the bytes.
     */
    fun pcmToWav(pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(44 + pcm.size)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            // The RIFF size excludes the first 8 bytes: 32000 PCM bytes give 32036.
            putInt(36 + pcm.size)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)                       // PCM header 大小
            putShort(1)                      // PCM format
            putShort(1)                      // mono 单声道
            putInt(SAMPLE_RATE)               // 16kHz 采样率
            // 16000 × 1 channel × 2 bytes = 32000 bytes per second.
            putInt(SAMPLE_RATE * 2)          // byte rate = sampleRate * 单声道 * 16bit
            putShort(2)                      // block align
            putShort(16)                     // bits per sample
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcm.size)
        }
        out.write(header.array())
        out.write(pcm)
        return out.toByteArray()
    }
}
