/*
 * Confirm-button callback for a group action. It takes the pending action string, clears the
 * shared state, and then launches a GroupActionTask in the given scope to carry out the action.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupActionClick(
  private val scope: CoroutineScope,
  private val confirmAction: MutableState<String>,
  private val gid: Int,
  private val selfId: Int,
  private val onChanged: (ChatContact?) -> Unit,
  private val toast: MutableState<String>,
  private val loading: MutableState<Boolean>,
  private val info: MutableState<ChatGroupInfo?>,
  private val err: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    // This is read before the clear below. Otherwise the task would get an empty string, and
    // GroupActionRequest would match no branch.
    val act = getConfirmAction(confirmAction)
    setConfirmAction(confirmAction, "")
    scope.launch {
      GroupActionTask(act, gid, selfId, onChanged, toast, scope, loading, info, err).run()
    }
  }
}
