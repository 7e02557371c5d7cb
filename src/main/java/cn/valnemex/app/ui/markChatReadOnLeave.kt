package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.Session

/**
 * Same call as markChatReadOnOpen; errors are returned in the Result, never thrown.
 */
internal suspend fun markChatReadOnLeave(peer: ChatContact) = runCatching { Api.chatRead(Session.token, peer.id) }
