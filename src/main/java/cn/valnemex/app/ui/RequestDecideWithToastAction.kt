/*
 * Adapts decideRequestWithToast to a no-argument callback. Each invocation launches a new
 * coroutine in the supplied scope and passes on the request, the toast, request-list visibility,
 * loading, contacts, error and request-list states. It also passes the same scope, which the
 * helper needs separately.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatJoinRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RequestDecideWithToastAction(
    private val scope: CoroutineScope,
    private val request: ChatJoinRequest,
    private val toastState: MutableState<String>,
    private val showRequestsState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val contactsState: MutableState<List<ChatContact>>,
    private val errState: MutableState<String>,
    private val requestsState: MutableState<List<ChatJoinRequest>>
) : () -> Unit {

    override fun invoke() {
        scope.launch { decideRequestWithToast(request, toastState, showRequestsState, scope, loadingState, contactsState, errState, requestsState) }
    }
}
