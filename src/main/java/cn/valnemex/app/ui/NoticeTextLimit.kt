/*
 * Text-change callback that stores the input cut to its first 500 characters, so longer input is
 * truncated.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState

internal class NoticeTextLimit(
  private val noticeText: MutableState<String>
) : (String) -> Unit {
  override fun invoke(it: String) {
    setNoticeText(noticeText, it.take(500))
  }
}
