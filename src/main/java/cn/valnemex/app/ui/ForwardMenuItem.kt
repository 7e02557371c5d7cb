/*
 * Menu callback that starts forwarding one message and closes the message menu, ignoring its
 * String argument.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatMsg

internal class ForwardMenuItem(private val msg: ChatMsg, private val forward: MutableState<ChatMsg?>, private val msgMenu: MutableState<ChatMsg?>) : (String) -> Unit {
    override fun invoke(ignored: String) {
        forward.value = msg
        msgMenu.value = null
    }
}
