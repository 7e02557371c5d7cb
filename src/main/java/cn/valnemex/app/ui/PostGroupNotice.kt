/*
 * Posts the trimmed notice text as the group's notice, authenticated with the session token.
 */
package cn.valnemex.app.ui

import androidx.compose.runtime.MutableState
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session

/** 发群公告。 */
internal fun postGroupNotice(gid: Int, noticeText: MutableState<String>) {
    Api.chatGroupNotice(Session.token, gid, noticeText.getNoticeText().trim())
}
