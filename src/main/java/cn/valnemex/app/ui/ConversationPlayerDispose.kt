/*
 * Releases the conversation's media player when its disposable effect is disposed.
 */
package cn.valnemex.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class ConversationPlayerDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {

    override fun dispose() {
        // runCatching discards any exception from release, and the state still holds the released
        // player afterwards.
        runCatching { playerState.value?.release() }
    }
}
