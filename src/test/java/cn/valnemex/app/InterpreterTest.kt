/*
 * Runs one interpreter turn. A loud tone is recorded, StubServer answers with the queued
 * transcript and its translation, and the synthesised reply is written to a WAV file in the cache.
 * That file is played through a MediaPlayer, which the test observes through ShadowMediaPlayer.
 */
package cn.valnemex.app

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InterpreterTest {
    private val rule = mainActivityRule()
    @get:Rule val rules = signedIn(rule)

    @Test fun turnShowsOriginalAndTranslationAndPlaysTheSynthesisedAudio() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        loudTone()
        // Every media source reports 1000 ms of duration, so the player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player that the screen creates, so its state and source can be
        // checked later.
        ShadowMediaPlayer.setCreateListener { _, p -> player = p }
        StubServer.queueTranscript("你哪里疼？")

        rule.waitText("我的")
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("智能口译").performScrollTo().performClick()
        rule.onNodeWithText("录音翻译").performScrollTo().performClick()
        rule.waitText("you where pain？")
        assertTrue(rule.has("你哪里疼？"))
        // Waits for playback to reach STARTED.
        rule.waitUntil(10_000) { player?.state == ShadowMediaPlayer.State.STARTED }
        val wav = File(rule.activity.cacheDir, "interpreter_tts.wav")
        assertEquals(DataSource.toDataSource(wav.absolutePath), player!!.dataSource)
        // The played file must be the cached WAV, and its first four bytes must be the RIFF
        // header.
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))

        rule.onNodeWithText("⇄ 交换方向").performClick()
        // Swapping direction changes the language label to English → 中文.
        assertTrue(rule.has("English → 中文"))
    }
}
