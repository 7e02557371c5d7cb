/*
 * Fetches chat contacts with the session token, the same call as fetchChatContacts.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session

internal suspend fun fetchConversationContacts() = Api.chatContacts(Session.token)
