/*
 * Records a voice clip on the IO dispatcher, then sends it with the current quote and burn
 * setting. On success it clears the quote and burn setting and reloads messages scrolled to the
 * bottom; otherwise it shows an error.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 音频聊天录制和发送流程。 */
internal suspend fun recordVoiceBody(
    recBusy: MutableState<Boolean>, err: MutableState<String>, peer: ChatContact,
    quote: MutableState<ChatMsg?>, burn: MutableIntState,
    scope: CoroutineScope, loading: MutableState<Boolean>,
    msgs: MutableState<List<ChatMsg>>, listState: LazyListState) {
    val rec = withContext(Dispatchers.IO) { recordVoiceRec() }
    // A null result means nothing was recorded, so the busy flag is cleared before the early
    // return.
    if (rec == null) {
        setRecBusy(recBusy, false)
        setErr(err, Recorder.lastError.ifBlank { "没录到声音" })
        return
    }
    // Send failures are captured rather than thrown, so the busy flag below is cleared on both
    // outcomes.
    val sendResult = runCatching {
        withContext(Dispatchers.IO) {
            recordVoiceSend(rec, peer, quote, burn)
        }
    }
    setRecBusy(recBusy, false)
    sendResult.onSuccess {
        setQuote(quote, null)
        setBurn(burn, 0)
        loadMessages(scope, loading, msgs, peer, err, listState, scrollToBottom = true)
    }.onFailure { e -> setErr(err, e.message ?: "语音发送失败") }
}
