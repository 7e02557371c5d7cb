/*
 * Exercises the voice pipeline without a real microphone. mic() makes every AudioRecord read a
 * tone or silence in a fixed pattern, and the tests run Recorder, WakeStream and AssistantEngine
 * over it. The pause test holds the one transcription request on a raw socket, so that pause()
 * lands while that request is in flight. The last test drives Speaker through the shadowed
 * TextToSpeech and the main looper by hand.
 */
package cn.valnemex.app

import android.media.AudioRecord
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import cn.valnemex.app.assistant.AssistantEngine
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.audio.RecorderResult
import cn.valnemex.app.audio.Speaker
import cn.valnemex.app.audio.WakeStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import java.net.ServerSocket
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.sin

/** Every microphone opened hears a tone of [amp] in the first [loud] of each [every] 20 ms frames, else
 *  silence (a read takes 2 ms); [amp] < 0 makes every read fail. */
fun mic(amp: Int = 8000, loud: Int = 30, every: Int = 150) {
    // Each recorder gets its own read counter, so every microphone starts its pattern at the first
    // frame. The weak keys let a recorder that is dropped also drop its counter.
    val frames = Collections.synchronizedMap(WeakHashMap<AudioRecord, IntArray>())
    ShadowAudioRecord.setSourceProvider { rec ->
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                if (amp < 0) return AudioRecord.ERROR_INVALID_OPERATION
                // The read number modulo [every] decides the frame. With the defaults, reads 0–29
                // of each 150 are tone, which is 0.6 s of a 3 s cycle by the KDoc's 20 ms frames,
                // and the other 120 are silence.
                val on = frames.getOrPut(rec) { IntArray(1) }.let { it[0]++ } % every < loud
                for (i in 0 until n) a[off + i] = if (on) (amp * sin(i * 0.3)).toInt().toShort() else 0
                return n
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class WakeRulesTest {
    /**
     * The accepted words are short utterances; a long request that starts with 小麻 is rejected as a
     * wake word.
     */
    @Test fun wakeWordAndPrefix() {
        val e = AssistantEngine(ApplicationProvider.getApplicationContext())
        for (t in listOf("小麻小麻", "小麻，在吗？", "晓麻", "妈妈", "麻醉助手")) assertTrue(t, e.isWakeWord(t))
        for (t in listOf("今天天气", "麻醉药", "，。", "小麻你帮我看看今天下午三点以后的手术排班有没有变化")) assertFalse(t, e.isWakeWord(t))
        // WAKE_PREFIX strips a leading wake word together with the punctuation after it.
        assertEquals("打开待办", AssistantEngine.WAKE_PREFIX.replace("小麻，打开待办", ""))
        assertEquals("打开排班", AssistantEngine.WAKE_PREFIX.replace("小麻小麻打开排班", ""))
        e.dispose()
    }

    @Test fun recorderJudgesVoice() {
        // With every = 1000, one 0.6 s tone is followed by about 19 s of silence, so the recording
        // ends on silence.
        mic(every = 1000)
        val r = Recorder.record(5000, 1000, 2000)!!
        assertEquals("RIFF", String(r.wav, 0, 4))
        assertTrue(r.seconds in 0.7..1.3 && r.peak > 4000)   // 0.6 s tone + pads, silence cut off
        mic(amp = 0)
        // Pure silence gives no recording at all.
        assertNull(Recorder.record(5000, 1000, 500))
        mic(amp = 2500, loud = 150)                           // a steady hum, never a pause
        assertNull(Recorder.record(600, 1000, 0))
        // The failure reason is left in Recorder.lastError for the caller to show.
        assertTrue(Recorder.lastError.contains("环境噪声"))
    }

    /**
     * Runs a WakeStream for [seconds] of wall time, collecting the segments it hands over and the
     * last frame count reported. The stream must be alive throughout and dead after stop().
     */
    private fun stream(seconds: Double): Pair<List<RecorderResult>, Long> {
        val segs = Collections.synchronizedList(ArrayList<RecorderResult>())
        var frames = 0L
        val s = WakeStream({ segs += it }, {}, { _, f -> frames = f })
        assertTrue(s.start())
        Thread.sleep((seconds * 1000).toLong())
        assertTrue(s.isAlive())
        s.stop()
        assertFalse(s.isAlive())
        return segs.toList() to frames
    }

    @Test fun wakeStreamCutsVoicedStretches() {
        mic()
        val (segs, frames) = stream(1.0)
        // Reads take about 2 ms, so 1 s covers several 150-read cycles; that yields at least two
        // segments and at least 50 frames.
        assertTrue(segs.size >= 2 && frames >= 50)
        assertEquals("RIFF", String(segs[0].wav, 0, 4))
        // Like the recorder, a segment is the 0.6 s tone plus padding.
        assertTrue(segs[0].seconds in 0.7..1.3)
        mic(loud = 5)                                         // 0.1 s clicks
        assertEquals(0, stream(0.6).first.size)
        mic(amp = 2500, loud = 1000, every = 1001)            // a steady hum is cut at 8 s and dropped
        assertEquals(0, stream(1.2).first.size)
        mic(amp = -1)                                         // a dead microphone ends the thread
        val s = WakeStream({}, {}, { _, _ -> })
        assertTrue(s.start())
        // 200 ms is long enough for the failing reads to end the thread and leave an error behind.
        Thread.sleep(200)
        assertFalse(s.isAlive())
        assertTrue(s.lastError.isNotBlank())
    }

    /** Pausing while a wake segment is being transcribed: a wake word heard in it starts no turn. */
    @Test fun pauseDuringASegmentsTranscriptionStartsNoTurn() {
        val asked = CountDownLatch(1); val answer = CountDownLatch(1)
        // The raw socket server reads the headers up to the blank line and skips Content-Length
        // characters of body. It signals asked, then waits on answer before replying with the wake
        // word 小麻.
        val server = ServerSocket(0)                          // holds each transcription until answer opens
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.use { s ->
                val r = s.getInputStream().bufferedReader()
                var len = 0
                while (true) {
                    val l = r.readLine()?.takeIf { it.isNotEmpty() } ?: break
                    if (l.startsWith("Content-Length:", true)) len = l.substringAfter(':').trim().toInt()
                }
                repeat(len) { r.read() }
                asked.countDown(); answer.await()
                val body = """{"text":"小麻"}""".toByteArray()
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
            }
        }
        // The previous api.base is saved so that finally can restore or clear it.
        val was = System.getProperty("api.base")
        System.setProperty("api.base", "http://127.0.0.1:${server.localPort}")
        mic()
        val e = AssistantEngine(ApplicationProvider.getApplicationContext())
        try {
            e.startWake()
            // Waits for the first segment to reach transcription, so pause() lands while that
            // request is still pending.
            assertTrue(asked.await(10, TimeUnit.SECONDS))
            e.pause()
            answer.countDown()
            // Gives the late 小麻 answer time to reach the engine before checking that no turn
            // started.
            Thread.sleep(1500)
            assertEquals("已暂停聆听", e.state.value.status)
            assertFalse(e.state.value.busy)
        } finally {
            e.dispose(); server.close()
            if (was == null) System.clearProperty("api.base") else System.setProperty("api.base", was)
        }
    }

    /** stop() while say() waits for playback ends that say(): no done callback follows a stop. */
    @Test fun speakerStopEndsAPendingSay() {
        val sp = Speaker(ApplicationProvider.getApplicationContext())
        // The Speaker constructor creates the TextToSpeech instance, and firing its init listener
        // with SUCCESS lets say() go on to speak.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val main = shadowOf(Looper.getMainLooper())
        // say() suspends until playback ends, so it runs blocking on its own thread.
        val said = thread(isDaemon = true) { kotlinx.coroutines.runBlocking { sp.say("你好") } }
        // Runs main-looper tasks for up to about 5 s until speak() has been called; nothing
        // reports the utterance as done, so say() stays waiting.
        for (i in 0 until 500) if (tts.lastSpokenText == null) { Thread.sleep(10); main.runOneTask() }   // speaking, not done
        sp.stop()
        // Runs whatever stop() posted to the main looper, which must release the waiting say().
        main.idle()
        said.join(2000)
        assertFalse(said.isAlive)
    }
}
