/*
 * Wraps Android TextToSpeech so that say() suspends until the utterance ends. The init callback
 * sets ready, which say() polls. The progress listener calls finish(), which resumes the single
 * pending continuation that say() stored. stop() and release() also call finish(), so a waiting
 * say() returns instead of hanging. Cancelling say() stops playback.
 */
package cn.valnemex.app.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** 朗读助手（Android TTS，中文） */
class Speaker(ctx: Context) {
    private var tts: TextToSpeech? = null
    private var continuation: CancellableContinuation<Unit>? = null
    @Volatile private var ready = false

    init {
        // If construction throws, tts stays null and say() returns without speaking.
        runCatching {
            tts = TextToSpeech(ctx.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
            }
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = finish()
                @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) = finish()
                override fun onError(utteranceId: String?, errorCode: Int) = finish()
            })
        }
    }

    private fun finish() {
        // Clearing before resuming means a second callback for the same utterance finds nothing to
        // resume.
        val c = continuation; continuation = null
        if (c != null && c.isActive) c.resume(Unit)
    }

    /** 朗读一段话，播完才返回。 */
    suspend fun say(text: String) = withContext(Dispatchers.Main) {
        val t = tts ?: return@withContext
        val msg = text.trim()
        if (msg.isEmpty()) return@withContext
        // 引擎未就绪时最多等 3 秒，仍未就绪则静默跳过。
        var waited = 0
        // Polls every 60 ms, so there are at most 50 checks.
        while (!ready && waited < 3000) { delay(60); waited += 60 }
        if (!ready) return@withContext
        runCatching {
            t.language = Locale.SIMPLIFIED_CHINESE
            t.setSpeechRate(1.05f)
        }
        suspendCancellableCoroutine<Unit> { c ->
            continuation = c
            val id = "u" + System.nanoTime()
            // QUEUE_FLUSH drops whatever is playing or queued; the id lets the progress listener
            // report on this utterance.
            val r = t.speak(msg, TextToSpeech.QUEUE_FLUSH, null, id)
            // A failed speak() queues nothing, so the call is resumed here instead of waiting on
            // the listener.
            if (r != TextToSpeech.SUCCESS) { continuation = null; c.resume(Unit) }
            c.invokeOnCancellation { continuation = null; runCatching { t.stop() } }
        }
    }

    // No done callback follows a stop, so the pending say() is resumed here.
    fun stop() { finish(); runCatching { tts?.stop() } }

    fun release() {
        finish()
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        // With tts null, later say() calls return at once.
        tts = null
    }
}
