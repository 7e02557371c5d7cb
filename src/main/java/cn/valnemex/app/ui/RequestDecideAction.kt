/*
 * Wraps one join-request decision as a no-argument callback. Each invoke launches a coroutine in
 * the given scope and sends the request id with false to the join-decide API, using the session
 * token. On success it reloads the contact list, with the trailing true flag, through the shared
 * state holders. On failure it writes an error message instead.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatJoinRequest
import cn.valnemex.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RequestDecideAction(
    private val scope: CoroutineScope,
    private val request: ChatJoinRequest,
    private val loadingState: MutableState<Boolean>,
    private val contactsState: MutableState<List<ChatContact>>,
    private val errState: MutableState<String>,
    private val requestsState: MutableState<List<ChatJoinRequest>>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            runCatching {
                // Only the network call moves to the IO dispatcher. The result handlers run back
                // in the scope's context, where the state holders are updated.
                withContext(Dispatchers.IO) { Api.chatJoinDecide(Session.token, request.id, false) }
            }.onSuccess { loadContactList(scope, loadingState, contactsState, errState, requestsState, true) }
                .onFailure { setContactListError(errState, it.message ?: "操作失败") }
        }
    }
}
