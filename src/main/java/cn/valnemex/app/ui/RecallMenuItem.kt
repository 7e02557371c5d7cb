/*
 * Menu action that recalls one message on the server, then reloads the conversation or reports the
 * failure. The menu closes first, the call runs on the IO dispatcher within the given scope, and
 * the outcome goes to shared state.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RecallMenuItem(private val scope: CoroutineScope, private val msgMenu: MutableState<ChatMsg?>, private val msg: ChatMsg, private val loading: MutableState<Boolean>, private val msgs: MutableState<List<ChatMsg>>, private val peer: ChatContact, private val err: MutableState<String>, private val listState: LazyListState) : () -> Unit {
    override fun invoke() {
        msgMenu.value = null
        scope.launch {
            // runCatching captures any exception from the call, so a failure ends up in err
            // instead of ending the coroutine.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    Api.chatRecall(Session.token, msg.id)
                }
            }
            // Reload the conversation once the message has been recalled
            result.onSuccess {
                loadMessages(scope, loading, msgs, peer, err, listState, true)
            }
            result.exceptionOrNull()?.let {
                // A fixed fallback text is used when the exception has no message.
                err.value = it.message ?: "撤回失败"
            }
        }
    }
}
