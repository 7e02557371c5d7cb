/*
 * Publishes a group notice in two IO steps, postGroupNotice and then sendGroupNotice. Only the
 * first step decides success. On success the code shows a toast and reloads the group, and on
 * failure it sets the error message.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.ChatGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupNoticePublish(
  private val gid: Int,
  private val noticeText: MutableState<String>,
  private val toast: MutableState<String>,
  private val scope: CoroutineScope,
  private val loading: MutableState<Boolean>,
  private val info: MutableState<ChatGroupInfo?>,
  private val err: MutableState<String>
) {
  suspend fun run() {
    runCatching {
      withContext(Dispatchers.IO) {
        // An exception here skips the second call, the toast and the reload.
        postGroupNotice(gid, noticeText)
      }
    }.onSuccess {
      // 第二次请求失败时忽略，仍提示并刷新
      runCatching {
        withContext(Dispatchers.IO) {
          sendGroupNotice(gid, noticeText)
        }
      }
      setToast(toast, "群公告已更新")
      reloadGroup(scope, loading, gid, info, err)
    }.onFailure {
      setErr(err, it.message ?: "发布失败")
    }
  }
}
