/*
 * A suspending callable that fetches one group's info, using whatever session token is current
 * when it is invoked.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatGroupInfo
import cn.valnemex.app.data.Session

internal class GroupSettingsReloadRequest(private val gid: Int) {
    suspend operator fun invoke(): ChatGroupInfo = Api.chatGroupInfo(Session.token, gid)
}
