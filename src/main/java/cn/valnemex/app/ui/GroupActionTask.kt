/*
 * Runs a group action request on the IO dispatcher and reports the outcome through shared Compose
 * state. Dissolve and leave show a toast and call onChanged with null. Every other action shows a
 * toast and reloads the group info. Any exception from the request is caught and written to the
 * error state.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupActionTask(
  private val act: String,
  private val gid: Int,
  private val selfId: Int,
  private val onChanged: (ChatContact?) -> Unit,
  private val toast: MutableState<String>,
  private val scope: CoroutineScope,
  private val loading: MutableState<Boolean>,
  private val info: MutableState<ChatGroupInfo?>,
  private val err: MutableState<String>
) {
  suspend fun run() {
    runCatching {
      // The blocking request is moved off the caller's dispatcher. runCatching turns any exception
      // it throws into onFailure.
      withContext(Dispatchers.IO) {
        GroupActionRequest(act, gid, selfId).run()
      }
    }.onSuccess {
      when {
        act == "dissolve" -> {
          setToast(toast, "群已解散")
          onChanged(null)
        }

        act == "leave" -> {
          setToast(toast, "已退出群聊")
          onChanged(null)
        }

        else -> {
          setToast(toast, "已更新")
          reloadGroup(scope, loading, gid, info, err)
        }
      }
    }.onFailure {
      // A null exception message falls back to the generic failure text.
      setErr(err, it.message ?: "操作失败")
    }
  }
}
