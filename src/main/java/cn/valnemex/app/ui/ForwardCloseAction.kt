/*
 * Dismisses the forward flow by clearing the message chosen for forwarding.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatMsg

internal class ForwardCloseAction(private val forward: MutableState<ChatMsg?>) : () -> Unit {
    override fun invoke() {
        forward.value = null
    }
}
