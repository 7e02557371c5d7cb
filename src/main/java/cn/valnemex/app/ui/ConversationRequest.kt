/*
 * Sends a conversation request for the peer on the IO dispatcher, with del selecting deletion. On
 * success it leaves the screen after a delete and otherwise reloads the messages. On failure it
 * shows the error.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatMsg
import cn.valnemex.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun conversationRequest(
    del: Boolean,
    onBack: () -> Unit,
    peer: ChatContact,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    msgs: MutableState<List<ChatMsg>>,
    err: MutableState<String>,
    listState: LazyListState
) {
    // Any exception from the call is captured here, so on failure the function still returns
    // normally and only sets err.
    val ok = runCatching {
        withContext(Dispatchers.IO) {
            Api.chatConversation(Session.token, peer.id, del)
        }
    }
    if (ok.isSuccess) {
        // A deleted conversation leaves the screen; otherwise reload it
        if (del) {
            onBack()
        } else {
            loadMessages(scope, loading, msgs, peer, err, listState)
        }
    } else {
        // If the exception has no message, a fixed fallback text is shown instead.
        err.value = ok.exceptionOrNull()?.message ?: "操作失败"
    }
}
