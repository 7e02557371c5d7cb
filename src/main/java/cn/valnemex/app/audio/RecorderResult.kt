package cn.valnemex.app.audio

/** 录音结果：[rawSeconds] 为裁剪前全部录音的时长。 */
data class RecorderResult(
    val wav: ByteArray,
    val seconds: Double,
    val peak: Int,
    val rawSeconds: Double = seconds,
)
