package cn.valnemex.app

import android.media.AudioRecord
import androidx.test.core.app.ApplicationProvider
import cn.valnemex.app.assistant.AssistantEngine
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.audio.RecorderResult
import cn.valnemex.app.audio.WakeStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.sin

/** Every microphone opened hears a tone of [amp] in the first [loud] of each [every] 20 ms frames, else
 *  silence (a read takes 2 ms); [amp] < 0 makes every read fail. */
fun mic(amp: Int = 8000, loud: Int = 30, every: Int = 150) {
    val frames = Collections.synchronizedMap(WeakHashMap<AudioRecord, IntArray>())
    ShadowAudioRecord.setSourceProvider { rec ->
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                if (amp < 0) return AudioRecord.ERROR_INVALID_OPERATION
                val on = frames.getOrPut(rec) { IntArray(1) }.let { it[0]++ } % every < loud
                for (i in 0 until n) a[off + i] = if (on) (amp * sin(i * 0.3)).toInt().toShort() else 0
                return n
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class WakeRulesTest {
    @Test fun wakeWordAndPrefix() {
        val e = AssistantEngine(ApplicationProvider.getApplicationContext())
        for (t in listOf("小麻小麻", "小麻，在吗？", "晓麻", "妈妈", "麻醉助手")) assertTrue(t, e.isWakeWord(t))
        for (t in listOf("今天天气", "麻醉药", "，。", "小麻你帮我看看今天下午三点以后的手术排班有没有变化")) assertFalse(t, e.isWakeWord(t))
        assertEquals("打开待办", AssistantEngine.WAKE_PREFIX.replace("小麻，打开待办", ""))
        assertEquals("打开排班", AssistantEngine.WAKE_PREFIX.replace("小麻小麻打开排班", ""))
        e.dispose()
    }

    @Test fun recorderJudgesVoice() {
        mic(every = 1000)
        val r = Recorder.record(5000, 1000, 2000)!!
        assertEquals("RIFF", String(r.wav, 0, 4))
        assertTrue(r.seconds in 0.7..1.3 && r.peak > 4000)   // 0.6 s tone + pads, silence cut off
        mic(amp = 0)
        assertNull(Recorder.record(5000, 1000, 500))
        mic(amp = 2500, loud = 150)                           // a steady hum, never a pause
        assertNull(Recorder.record(600, 1000, 0))
        assertTrue(Recorder.lastError.contains("环境噪声"))
    }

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
        assertTrue(segs.size >= 2 && frames >= 50)
        assertEquals("RIFF", String(segs[0].wav, 0, 4))
        assertTrue(segs[0].seconds in 0.7..1.3)
        mic(loud = 5)                                         // 0.1 s clicks
        assertEquals(0, stream(0.6).first.size)
        mic(amp = 2500, loud = 1000, every = 1001)            // a steady hum is cut at 8 s and dropped
        assertEquals(0, stream(1.2).first.size)
        mic(amp = -1)                                         // a dead microphone ends the thread
        val s = WakeStream({}, {}, { _, _ -> })
        assertTrue(s.start())
        Thread.sleep(200)
        assertFalse(s.isAlive())
        assertTrue(s.lastError.isNotBlank())
    }
}
