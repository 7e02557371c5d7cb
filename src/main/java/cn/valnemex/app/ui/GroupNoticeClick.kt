/*
 * Publish-button callback for a group notice. It closes the notice dialog at once, then launches
 * GroupNoticePublish in the given scope with the current notice-text state.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupNoticeClick(
  private val scope: CoroutineScope,
  private val showNotice: MutableState<Boolean>,
  private val gid: Int,
  private val noticeText: MutableState<String>,
  private val toast: MutableState<String>,
  private val loading: MutableState<Boolean>,
  private val info: MutableState<ChatGroupInfo?>,
  private val err: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    // The dialog is closed before the request starts, so it does not wait on the network.
    setShowNotice(showNotice, false)
    scope.launch {
      GroupNoticePublish(gid, noticeText, toast, scope, loading, info, err).run()
    }
  }
}
