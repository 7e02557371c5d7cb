/*
 * Menu callback that shows one message in the viewer and then closes the message menu.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatMsg

internal class ViewerMenuItem(private val msg: ChatMsg, private val viewer: MutableState<ChatMsg?>, private val msgMenu: MutableState<ChatMsg?>) : (String) -> Unit {
    /**
     * The String argument is never used.
     */
    override fun invoke(ignored: String) {
        viewer.value = msg
        msgMenu.value = null
    }
}
