/*
 * Marks the peer's chat read, returning any failure as a Result rather than throwing.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.Session

internal suspend fun markChatReadOnOpen(peer: ChatContact) = runCatching { Api.chatRead(Session.token, peer.id) }
