/*
 * Tests KwsWake's start and stop with Robolectric's ShadowAudioRecord fed only silence, so no wake
 * word is heard. The first test checks that listening runs, that a repeated start succeeds, and
 * that stop ends it with no callback and no error. The second makes engine setup slow through a
 * context whose getAssets sleeps, then checks that a stop and restart during that setup leave a
 * single thread reading the microphone.
 */
package cn.valnemex.app

import android.Manifest
import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class KwsWakeTest {
    /** Silence: listening keeps on, a second start is a no-op, stop ends it with no hit and no failure. */
    @Test fun startListensUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Fills the requested range with zeros and reports all n samples as read.
                a.fill(0, off, off + n)
                // The sleep paces the reads so the worker does not spin.
                Thread.sleep(5)
                return n
            }
        })
        val kws = KwsWake(app)
        var events = 0
        // Both callbacks count into events, so any hit or failure would make the total nonzero.
        assertTrue(kws.start({ events++ }, { events++ }))
        Thread.sleep(300)
        assertTrue(kws.isRunning)
        assertTrue(kws.start({ events++ }, { events++ }))
        kws.stop()
        assertFalse(kws.isRunning)
        // Gives a worker that is still running time to call back after stop.
        Thread.sleep(100)
        assertTrue(events == 0 && kws.lastError == null)
        kws.release()
    }

    /** Stopped during an engine setup longer than stop's 600 ms wait, then started again: one worker reads the microphone. */
    @Test fun restartDuringASlowSetupLeavesOneWorker() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Records each thread that reads, in a synchronized set because workers add to it from
        // their own threads.
        val readers = Collections.synchronizedSet(HashSet<Thread>())
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                readers += Thread.currentThread()
                a.fill(0, off, off + n)
                Thread.sleep(5)
                return n
            }
        })
        val kws = KwsWake(object : ContextWrapper(app) {
            // Loading assets during setup takes 900 ms, longer than stop's 600 ms wait.
            override fun getAssets(): AssetManager { Thread.sleep(900); return super.getAssets() }
        })
        assertTrue(kws.start({}, {}))
        kws.stop()
        assertTrue(kws.start({}, {}))
        // Two seconds covers the slow setup as well as some reading afterwards.
        Thread.sleep(2000)
        kws.release()
        assertEquals(1, readers.size)
    }
}
