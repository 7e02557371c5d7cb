/*
 * Fetches chat contacts from the API with the current session token.
 */
package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session

internal suspend fun fetchChatContacts() = Api.chatContacts(Session.token)
