/*
 * Sends the trimmed notice text under a header as a chat message, passing the negated group id as
 * the recipient.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session

internal fun sendGroupNotice(gid: Int, noticeText: MutableState<String>) {
    Api.chatSend(Session.token, -gid, "【群公告】\n${noticeText.getNoticeText().trim()}")
}
