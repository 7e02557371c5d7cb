/*
 * Button action that moves one message from the viewer into the forward flow and closes the
 * viewer.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatMsg

internal class ForwardButtonAction(private val msg: ChatMsg, private val forward: MutableState<ChatMsg?>, private val viewer: MutableState<ChatMsg?>) : () -> Unit {
    override fun invoke() {
        forward.value = msg
        viewer.value = null
    }
}
