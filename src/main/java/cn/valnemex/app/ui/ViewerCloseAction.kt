/*
 * Closes the message viewer by setting its state back to null.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatMsg

internal class ViewerCloseAction(private val viewer: MutableState<ChatMsg?>) : () -> Unit {
    override fun invoke() {
        viewer.value = null
    }
}
