package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.Session

/**
 * Same call as markChatReadFirst; errors are returned in the Result, never thrown.
 */
internal suspend fun markChatReadSecond(peer: ChatContact) = runCatching { Api.chatRead(Session.token, peer.id) }
