/*
 * Confirm action that forwards the stored message to the chosen contact, passing the shared scope
 * and the forward and toast state on to forwardTo.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatMsg
import kotlinx.coroutines.CoroutineScope

internal class ForwardConfirmAction(private val msg: ChatMsg, private val contact: ChatContact, private val scope: CoroutineScope, private val forward: MutableState<ChatMsg?>, private val toast: MutableState<String>) : () -> Unit {
    override fun invoke() {
        forwardTo(scope, forward, toast, msg, contact)
    }
}
